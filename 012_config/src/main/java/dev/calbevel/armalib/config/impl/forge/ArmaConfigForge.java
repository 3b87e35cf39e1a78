/*
 * Forge entry point that runs ArmaConfig setup when the mod is constructed.
 */
package dev.calbevel.armalib.config.impl.forge;

import dev.calbevel.armalib.config.ArmaConfig;
import dev.calbevel.armalib.platform.Platform;

import net.minecraftforge.fml.common.Mod;

@Mod("armalib_config")
public final class ArmaConfigForge {

    public ArmaConfigForge() {
        ArmaConfig.init();
        // Client-only setup runs after the common init.
        if (Platform.isClient()) ArmaConfig.initClient();
    }
}
