package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5862;

/**
 * A streamed sound instance that plays a {@link PcmFeed}.
 *
 * <p>The sound is handed to the sound manager like any other. Only {@link #openStream}
 * is replaced, so that the stream reads from the feed instead of from a sound file.
 * A stream always plays at pitch one and never loops.
 */
public final class StreamedSound extends StreamSoundInstance {

    // One identifier serves every streamed sound; the audio itself stays in the feed.
    public static final class_2960 STREAM = class_2960.method_60655("armalib_audio", "stream");

    private final PcmFeed feed;
    private final int attenuationDistance;

    private StreamedSound(PcmFeed feed, class_3419 source, float volume, boolean positional,
                          class_243 at, int attenuationDistance) {
        super(class_3414.method_47908(STREAM), source, class_1113.method_43221());
        this.feed = feed;
        this.attenuationDistance = attenuationDistance;

        // Pitch one, no repeat and no delay; relative to the listener and unattenuated
        // unless the sound is positional.
        this.field_5442 = volume;
        this.field_5441 = 1.0F;
        this.field_5446 = false;
        this.field_5451 = 0;
        this.field_18936 = !positional;
        this.field_5440 = positional
                ? class_1113.class_1114.field_5476
                : class_1113.class_1114.field_5478;
        this.field_5439 = at.field_1352;
        this.field_5450 = at.field_1351;
        this.field_5449 = at.field_1350;
    }

    /**
     * A sound that sits at a point in the world and is attenuated by the engine.
     *
     * @param feed                 the audio, which must be mono
     * @param attenuationDistance  the attenuation distance, at least one
     */
    public static StreamedSound positional(PcmFeed feed, class_3419 source, class_243 at,
                                           float volume, int attenuationDistance) {
        if (feed.format().channels() != 1) {
            throw new IllegalArgumentException(
                    "a positional sound needs a mono feed; OpenAL plays stereo sources unplaced");
        }
        // Zero and negative distances are refused; one is the smallest accepted.
        if (attenuationDistance < 1) {
            throw new IllegalArgumentException("attenuation distance " + attenuationDistance);
        }
        return new StreamedSound(feed, source, volume, true, at, attenuationDistance);
    }

    public static StreamedSound nonPositional(PcmFeed feed, class_3419 source, float volume) {
        // A non-positional sound is relative to the listener and unattenuated, so its position and
        // the distance of 16 only fill the entry built in method_4783.
        return new StreamedSound(feed, source, volume, false, class_243.field_1353, 16);
    }

    public PcmFeed feed() {
        return feed;
    }

    /**
     * Hands this sound to the engine.
     */
    public void play() {
        // Through the client's executor, so the call is made on the client thread
        // whichever thread asks for it.
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> minecraft.method_1483().method_4873(this));
    }

    /** Releases the feed and stops the sound on the client thread. */
    public void stopPlaying() {
        // The feed is released before the stop is queued, so method_16896 ends the sound on its
        // next call even if the queued stop has not yet run.
        feed.release();
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> minecraft.method_1483().method_4870(this));
    }

    /** Moves the sound to a new position. */
    public void moveTo(class_243 at) {
        // These fields are written on the calling thread, not through the client's executor as
        // play and stopPlaying are. The move only matters for a positional sound.
        this.field_5439 = at.field_1352;
        this.field_5450 = at.field_1351;
        this.field_5449 = at.field_1350;
    }

    public void setVolume(float volume) {
        this.field_5442 = volume;
    }

    public void method_16896() {
        // Once the feed is released nothing will fill it again, so the sound ends.
        if (feed.isReleased()) {
            method_24876();
        }
    }

    public boolean method_4785() {
        return true;
    }

    public class_1146 method_4783(class_1144 soundManager) {
        // The sound has no registered event, so its single streamed entry is built here.
        this.field_5444 = new class_1111(STREAM, class_5862.method_33908(1.0F),
                class_5862.method_33908(1.0F), 1, class_1111.class_1112.field_5473, true, false,
                attenuationDistance);

        // The set holds just the entry kept in field_5444, so every call builds a fresh entry with
        // this sound's attenuation distance.
        class_1146 events = new class_1146(STREAM, null);
        events.method_4885(this.field_5444);
        return events;
    }

    /**
     * The looping flag and the sound's file are ignored; this sound sets field_5446 to false, and
     * every stream reads only from the feed.
     */
    @Override
    protected CompletableFuture<class_4234> openStream(class_4237 soundBuffers, class_1111 sound,
                                                       boolean looping) {
        // The stream reads from the feed instead of from the sound's file.
        return CompletableFuture.completedFuture(new PcmAudioStream(feed));
    }
}
