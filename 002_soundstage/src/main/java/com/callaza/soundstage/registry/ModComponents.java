/*
 * Registers the speaker's two data component types under the soundstage namespace. Each type is
 * built with a codec, so the value is saved with its holder, and a stream codec, so it is synced
 * to clients. The suppliers are handed to the registrar, and init commits it.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;

public class ModComponents {
	public static final Registrar<DataComponentType<?>> COMPONENTS =
			Registrar.create("soundstage", Registries.DATA_COMPONENT_TYPE);

	/** A speaker's finish; persisted and synced to clients. */
	public static final RegistryEntry<DataComponentType<SpeakerFinish>> SPEAKER_FINISH =
			COMPONENTS.register("speaker_finish", () -> DataComponentType.<SpeakerFinish>builder()
					.persistent(SpeakerFinish.CODEC)
					.networkSynchronized(SpeakerFinish.STREAM_CODEC)
					.build());

	/** A speaker's settings; persisted and synced to clients. */
	public static final RegistryEntry<DataComponentType<SpeakerSettings>> SPEAKER_SETTINGS =
			COMPONENTS.register("speaker_settings", () -> DataComponentType.<SpeakerSettings>builder()
					.persistent(SpeakerSettings.CODEC)
					.networkSynchronized(SpeakerSettings.STREAM_CODEC)
					.build());

	/**
	 * Commits the registrar holding both component entries above; call it during startup, before
	 * anything reads these components.
	 */
	public static void init() { COMPONENTS.commit(); }
}
