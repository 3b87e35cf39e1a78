/*
 * Starts the mod under Forge: installs the common config, gives the shared init a platform adapter
 * backed by Forge's mod list, and, on the physical client only, installs the appearance config,
 * runs the client entrypoint and defers more client work to the client setup event.
 */
package com.callaza.soundstage.platforms.forge;

import com.callaza.soundstage.ModPlatform;
import com.callaza.soundstage.SoundstageInit;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.config.AppearanceConfigSpec;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.config.SoundstageConfigSpec;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Forge loader entry — registers on the mod bus and brings up the shared init. */
@Mod("soundstage")
public class SoundstageForge
{
    public SoundstageForge()
    {
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Installed before the shared entrypoint runs, so any config read during shared init is
        // already set.
        SoundstageConfig.install(new SoundstageConfigSpec());
        SoundstageInit.entrypoint(new ModPlatform()
        {
            @Override
            public String getModloader() { return "Forge"; }

            @Override
            public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }
        });
        // Checks the physical side, so a dedicated server skips every client-only step.
        if (FMLEnvironment.dist.isClient())
        {
            SoundstageAppearance.install(new AppearanceConfigSpec());
            SoundstageClientInit.clientEntrypoint();
            // Runs later, when Forge fires the client setup event on the mod bus, not during this
            // constructor.
            modBus.addListener(this::clientSetup);
        }
    }

    private void clientSetup(FMLClientSetupEvent event)
    {
        SoundstageClientInit.clientSetup();
    }
}
