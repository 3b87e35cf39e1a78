/*
 * Bootstraps the mod under NeoForge. It installs the common config spec, then runs the shared
 * entrypoint with a platform adapter that reports the loader name and answers mod-presence queries
 * from the loaded mod list. On a client distribution it also installs the appearance config, runs
 * the client entrypoint, and defers the rest of client setup to the mod bus's client-setup event.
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
	public SoundstageNeoForge(final IEventBus modEventBus, final ModContainer modContainer) {
		SoundstageConfig.install(new SoundstageConfigSpec());
		SoundstageInit.entrypoint(new ModPlatform() {
			@Override
			public String getModloader() {
				return "NeoForge";
			}

			@Override
			public boolean isModLoaded(String modid) {
				return ModList.get().isLoaded(modid);
			}
		});
		// Dedicated servers skip this branch, so the appearance config and client init classes are
		// only touched on a client distribution.
		if(FMLEnvironment.getDist().isClient()) {
			SoundstageAppearance.install(new AppearanceConfigSpec());
			SoundstageClientInit.clientEntrypoint();
			modEventBus.addListener(this::clientSetup);
		}
	}

	/**
	 * Runs when the mod bus fires FMLClientSetupEvent, which comes after this constructor has
	 * already called the client entrypoint.
	 */
	private void clientSetup(FMLClientSetupEvent event) {
		SoundstageClientInit.clientSetup();
	}
}
