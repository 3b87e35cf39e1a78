/*
 * Declares three item data component types: a speaker finish, speaker settings and a remote's
 * linked dimension-and-position. Each type carries a codec for saving and a stream codec for
 * network sync, and all three are queued on one Registrar under soundstage until init commits
 * them. ItemData reads and writes stacks through these entries.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;

public class ModComponents {
	public static final Registrar<DataComponentType<?>> COMPONENTS =
			Registrar.create("soundstage", Registries.DATA_COMPONENT_TYPE);

	/**
	 * persistent makes the value save with the item, and networkSynchronized sends it to clients;
	 * dropping either would lose the finish on save or hide it from clients.
	 */
	public static final RegistryEntry<DataComponentType<SpeakerFinish>> SPEAKER_FINISH =
			COMPONENTS.register("speaker_finish", () -> DataComponentType.<SpeakerFinish>builder()
					.persistent(SpeakerFinish.CODEC)
					.networkSynchronized(SpeakerFinish.STREAM_CODEC)
					.build());

	public static final RegistryEntry<DataComponentType<SpeakerSettings>> SPEAKER_SETTINGS =
			COMPONENTS.register("speaker_settings", () -> DataComponentType.<SpeakerSettings>builder()
					.persistent(SpeakerSettings.CODEC)
					.networkSynchronized(SpeakerSettings.STREAM_CODEC)
					.build());

	// The remote's linked block, stored as a dimension + position.
	public static final RegistryEntry<DataComponentType<GlobalPos>> REMOTE_LINK =
			COMPONENTS.register("remote_link", () -> DataComponentType.<GlobalPos>builder()
					.persistent(GlobalPos.CODEC)
					.networkSynchronized(GlobalPos.STREAM_CODEC)
					.build());

	/**
	 * Must run before any stack reads these components through ItemData.
	 */
	public static void init() {
		COMPONENTS.commit();
	}
}
