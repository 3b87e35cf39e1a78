package dev.calbevel.armalib.platform.impl.neoforge;

import dev.calbevel.armalib.config.ArmaConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The NeoForge mod entry point; installs the common services, and the client
 * services on a physical client.
 */
@Mod("armalib")
public final class ArmaLibNeoForge {
    public ArmaLibNeoForge(IEventBus modBus) {
        NeoForgePlatform.install(modBus);
        // Config sync joins here, while payloads may still be declared.
        ArmaConfig.init();
        // Only a physical client installs client services; a dedicated server never registers the
        // client event listeners.
        if (FMLEnvironment.getDist().isClient()) {
            NeoForgeClientServices.install(modBus);
            ArmaConfig.initClient();
        }
    }
}
