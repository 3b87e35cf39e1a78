/*
 * Registers two data-component types in a "soundstage" registrar and commits them through init().
 * Each type is built lazily from its value class's CODEC and STREAM_CODEC.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.class_7924;
import net.minecraft.class_9331;

/**
 * Registered data-component types:
 * <ul>
 *   <li>{@link #SPEAKER_FINISH} — the speaker's finish.</li>
 *   <li>{@link #SPEAKER_SETTINGS} — the speaker's settings.</li>
 * </ul>
 */
public class ModComponents {

    public static final Registrar<class_9331<?>> COMPONENTS = Registrar.create("soundstage", class_7924.field_49659);

    /**
     * The builder takes both codecs from SpeakerFinish, so that class's two codecs must agree on
     * the data they carry.
     */
    public static final RegistryEntry<class_9331<SpeakerFinish>> SPEAKER_FINISH = COMPONENTS.register("speaker_finish", () -> class_9331.<SpeakerFinish>method_57873().method_57881(SpeakerFinish.CODEC).method_57882(SpeakerFinish.STREAM_CODEC).method_57880());
    public static final RegistryEntry<class_9331<SpeakerSettings>> SPEAKER_SETTINGS = COMPONENTS.register("speaker_settings", () -> class_9331.<SpeakerSettings>method_57873().method_57881(SpeakerSettings.CODEC).method_57882(SpeakerSettings.STREAM_CODEC).method_57880());

    /**
     * Static initialization registers both entries before commit() runs.
     */
    public static void init() {
        COMPONENTS.commit();
    }
}
