package dev.calbevel.armalib.platform.impl.forge;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entrypoint.
 *
 * <p>Installs the platform setup and, on the physical client, the client hooks.</p>
 */
@Mod("armalib")
public final class ArmaLibForge {

    public ArmaLibForge() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Platform setup runs on both distributions and comes first; the client branch below only
        // adds more listeners to the same mod bus.
        ForgePlatform.install(modBus);

        // Client hooks are installed on the physical client only.
        if (FMLEnvironment.dist.isClient()) {
            ForgeClientServices.install(modBus);
        }
    }
}
