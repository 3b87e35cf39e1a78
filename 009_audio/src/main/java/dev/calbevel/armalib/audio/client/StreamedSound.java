package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

/**
 * Plays a {@link PcmFeed} as a {@link net.minecraft.client.resources.sounds.SoundInstance} whose
 * audio comes from an {@code AudioStream} instead of a clip.
 */
public final class StreamedSound extends StreamSoundInstance {

    /** The location the streamed sound is registered under. */
    public static final ResourceLocation STREAM = new ResourceLocation("armalib_audio", "stream");

    private final PcmFeed feed;
    private final int attenuationDistance;

    /**
     * Built only through the named factories below, so a positional sound always has a distance
     * model and a non-positional one never does.
     */
    private StreamedSound(final PcmFeed feed, final SoundSource source, final float volume,
            final boolean positioned, final Vec3 at, final int attenuationDistance) {
        super(SoundEvent.m_262824_(STREAM), source, SoundInstance.m_235150_());

        this.feed = feed;
        this.attenuationDistance = attenuationDistance;
        this.f_119573_ = volume;
        this.f_119574_ = 1.0F;
        this.f_119578_ = false;
        this.f_119579_ = 0;
        // Only a non-positional sound is relative, and only a positioned one gets linear
        // attenuation.
        this.f_119582_ = !positioned;
        this.f_119580_ = positioned ? Attenuation.LINEAR : Attenuation.NONE;
        this.f_119575_ = at.f_82479_;
        this.f_119576_ = at.f_82480_;
        this.f_119577_ = at.f_82481_;
    }

    /**
     * A mono sound at a position.
     *
     * @param attenuationDistance the distance over which the sound fades out; at least 1
     */
    public static StreamedSound positional(final PcmFeed feed, final SoundSource source,
            final Vec3 at, final float volume, final int attenuationDistance) {
        // OpenAL only places mono sources; a stereo one plays unplaced.
        if (feed.format().channels() != 1) {
            throw new IllegalArgumentException("a positional sound needs a mono feed; OpenAL plays"
                    + " stereo sources unplaced");
        }

        // Zero and negative distances are rejected here, because the constructor does not check
        // them.
        if (attenuationDistance < 1) {
            throw new IllegalArgumentException("attenuation distance " + attenuationDistance);
        }

        return new StreamedSound(feed, source, volume, true, at, attenuationDistance);
    }

    /**
     * A sound without a position, heard relative to the listener.
     */
    public static StreamedSound nonPositional(final PcmFeed feed, final SoundSource source,
            final float volume) {
        // The origin plus the relative flag keeps the sound on the listener; 16 only fills the
        // distance the Sound record takes.
        return new StreamedSound(feed, source, volume, false, Vec3.f_82478_, 16);
    }

    /**
     * The feed this sound plays.
     */
    public PcmFeed feed() {
        return this.feed;
    }

    /**
     * Starts the sound on the game thread.
     */
    public void play() {
        final var minecraft = Minecraft.m_91087_();
        // Queued with execute so callers on other threads never touch the sound manager directly.
        minecraft.execute(() -> minecraft.m_91106_().m_120367_(this));
    }

    /**
     * Releases the feed and stops the sound on the game thread.
     */
    public void stopPlaying() {
        // Released before the stop is queued, so m_7788_ also stops the sound if it runs before
        // the queued stop.
        this.feed.release();

        final var minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> minecraft.m_91106_().m_120399_(this));
    }

    /**
     * Moves the sound to the given position.
     */
    public void moveTo(final Vec3 at) {
        this.f_119575_ = at.f_82479_;
        this.f_119576_ = at.f_82480_;
        this.f_119577_ = at.f_82481_;
    }

    /**
     * Sets the volume.
     */
    public void setVolume(final float volume) {
        this.f_119573_ = volume;
    }

    @Override
    public void m_7788_() {
        // Stop once the feed has been released.
        if (this.feed.isReleased()) {
            m_119609_();
        }
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public WeighedSoundEvents m_6775_(final SoundManager soundManager) {
        // Rebuilt on every call from this instance's attenuation distance, and kept in f_119570_.
        this.f_119570_ = new Sound(STREAM.toString(),
                ConstantFloat.m_146458_(1.0F), ConstantFloat.m_146458_(1.0F),
                1, Sound.Type.SOUND_EVENT, true, false, this.attenuationDistance);

        // The event set holds just this one Sound, so the sound engine always resolves STREAM to
        // it.
        final var events = new WeighedSoundEvents(STREAM, null);
        events.m_120451_(this.f_119570_);
        return events;
    }

    @Override
    protected CompletableFuture<AudioStream> openStream(
            final SoundBufferLibrary soundBuffers, final Sound sound, final boolean loop) {
        // Each call wraps the same feed in a new stream, and loop has no effect.
        return CompletableFuture.completedFuture(new PcmAudioStream(this.feed));
    }
}
