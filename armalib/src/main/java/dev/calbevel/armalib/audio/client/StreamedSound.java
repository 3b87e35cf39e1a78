package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * A streamed sound instance that plays a {@link PcmFeed}.
 *
 * <p>The sound is handed to the sound manager like any other. Only {@link #openStream}
 * is replaced, so that the stream reads from the feed instead of from a sound file.
 * A stream always plays at pitch one and never loops.
 */
public final class StreamedSound extends StreamSoundInstance {

    // One identifier serves every streamed sound; the audio itself stays in the feed.
    public static final Identifier STREAM = Identifier.fromNamespaceAndPath("armalib_audio", "stream");

    private final PcmFeed feed;
    private final int attenuationDistance;

    private StreamedSound(PcmFeed feed, SoundSource source, float volume, boolean positional,
                          Vec3 at, int attenuationDistance) {
        super(SoundEvent.createVariableRangeEvent(STREAM), source, SoundInstance.createUnseededRandom());
        this.feed = feed;
        this.attenuationDistance = attenuationDistance;

        // Pitch one, no repeat and no delay; relative to the listener and unattenuated
        // unless the sound is positional.
        this.volume = volume;
        this.pitch = 1.0F;
        this.looping = false;
        this.delay = 0;
        this.relative = !positional;
        this.attenuation = positional
                ? SoundInstance.Attenuation.LINEAR
                : SoundInstance.Attenuation.NONE;
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    /**
     * A sound that sits at a point in the world and is attenuated by the engine.
     *
     * @param feed                 the audio, which must be mono
     * @param attenuationDistance  the attenuation distance, at least one
     */
    public static StreamedSound positional(PcmFeed feed, SoundSource source, Vec3 at,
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

    public static StreamedSound nonPositional(PcmFeed feed, SoundSource source, float volume) {
        // A non-positional sound is relative to the listener and unattenuated, so its position and
        // the distance of 16 only fill the entry built in resolve.
        return new StreamedSound(feed, source, volume, false, Vec3.ZERO, 16);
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
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> minecraft.getSoundManager().play(this));
    }

    /** Releases the feed and stops the sound on the client thread. */
    public void stopPlaying() {
        // The feed is released before the stop is queued, so tick ends the sound on its
        // next call even if the queued stop has not yet run.
        feed.release();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> minecraft.getSoundManager().stop(this));
    }

    /** Moves the sound to a new position. */
    public void moveTo(Vec3 at) {
        // These fields are written on the calling thread, not through the client's executor as
        // play and stopPlaying are. The move only matters for a positional sound.
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void tick() {
        // Once the feed is released nothing will fill it again, so the sound ends.
        if (feed.isReleased()) {
            stop();
        }
    }

    public boolean canStartSilent() {
        return true;
    }

    public WeighedSoundEvents resolve(SoundManager soundManager) {
        // The sound has no registered event, so its single streamed entry is built here.
        this.sound = new Sound(STREAM, ConstantFloat.of(1.0F),
                ConstantFloat.of(1.0F), 1, Sound.Type.SOUND_EVENT, true, false,
                attenuationDistance);

        // The set holds just the entry kept in sound, so every call builds a fresh entry with
        // this sound's attenuation distance.
        WeighedSoundEvents events = new WeighedSoundEvents(STREAM, null);
        events.addSound(this.sound);
        return events;
    }

    /**
     * The looping flag and the sound's file are ignored; this sound sets looping to false, and
     * every stream reads only from the feed.
     */
    @Override
    protected CompletableFuture<AudioStream> openStream(SoundBufferLibrary soundBuffers, Sound sound,
                                                       boolean looping) {
        // The stream reads from the feed instead of from the sound's file.
        return CompletableFuture.completedFuture(new PcmAudioStream(feed));
    }
}
