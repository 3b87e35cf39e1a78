/*
 * Registers the mod with NeoForge. The constructor installs the common config, then starts shared
 * init with a NeoForge platform adapter. On the physical client only, it also installs the
 * appearance config, runs client init, and defers client setup to the client setup event.
 */
package com.callaza.soundstage.platforms.neoforge;

import com.callaza.soundstage.ModPlatform;
import com.callaza.soundstage.SoundstageInit;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.config.AppearanceConfigSpec;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.config.SoundstageConfigSpec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod("soundstage")
public class SoundstageNeoForge {

    public SoundstageNeoForge(IEventBus modEventBus, ModContainer modContainer) {

        SoundstageConfig.install(new SoundstageConfigSpec());

        // The anonymous adapter reports the loader name and answers mod-presence queries from
        // NeoForge's mod list.
        SoundstageInit.entrypoint(new ModPlatform() {
            @Override
            public String getModloader() {
                return "NeoForge";
            }

            @Override
            public boolean isModLoaded(String modId) {
                return ModList.get().isLoaded(modId);
            }
        });
        
        // A dedicated server skips this block, so client-only config and init never run there.
        if (FMLEnvironment.dist.isClient()) {
            SoundstageAppearance.install(new AppearanceConfigSpec());

            SoundstageClientInit.clientEntrypoint();
            // Client setup waits until FMLClientSetupEvent fires on the mod event bus.
            modEventBus.addListener(this::clientSetup);
        }
    }

    private void clientSetup(final FMLClientSetupEvent event) {
        SoundstageClientInit.clientSetup();
    }
}
