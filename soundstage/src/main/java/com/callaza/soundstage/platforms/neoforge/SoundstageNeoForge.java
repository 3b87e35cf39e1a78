/*
 * Starts the soundstage mod on NeoForge. Construction installs the common config, then passes the
 * shared init a platform adapter backed by NeoForge's mod list; on the client dist it also
 * installs the appearance config, runs the client entrypoint and registers client setup on the mod
 * event bus.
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

    public SoundstageNeoForge(IEventBus eventBus, ModContainer container) {
        SoundstageConfig.install(new SoundstageConfigSpec());
        SoundstageInit.entrypoint(new ModPlatform() {
            @Override
            public String getModloader() {
                return "NeoForge";
            }

            @Override
            public boolean isModLoaded(String modid) {
                // Answers from NeoForge's list of loaded mods, by exact mod id.
                return ModList.get().isLoaded(modid);
            }
        });

        // Only initialize client stuff on the client dist
        if (FMLEnvironment.getDist().isClient()) {
            SoundstageAppearance.install(new AppearanceConfigSpec());
            SoundstageClientInit.clientEntrypoint();
            // clientSetup runs later, when the mod bus fires FMLClientSetupEvent, after this
            // constructor has returned.
            eventBus.addListener(this::clientSetup);
        }
    }

    private void clientSetup(FMLClientSetupEvent event) {
        SoundstageClientInit.clientSetup();
    }
}
