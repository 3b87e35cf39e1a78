package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.LoudnessLeveller;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.VolumeBoost;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.SurroundFrame;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.util.ServerPause;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * One daemon thread per receiver pulls 20 ms frames from a lavaplayer player, applies volume and
 * levelling, encodes them to Opus and sends them to the clients tracking the receiver.
 */
public class AudioEncoder {

    /**
     * 960 samples at 48000 Hz is 20 ms per frame, which is 50 frames a second, in stereo.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    public static final int FRAME_SIZE = 960;

    public static final int MAX_PACKET_SIZE = 4000;

    /**
     * The frame clock starts this far in the past, so the first 500 / 20 = 25 frames go out back
     * to back before pacing begins.
     */
    private static final long PREFILL_NANOS = 500_000_000L;

    /**
     * This is null when the Opus native library did not load. startEncodingLoop then returns
     * without starting a thread.
     */
    private final OpusCodec.Encoder encoder = OpusCodec.available() ? new OpusCodec.Encoder() : null;
    /**
     * Static, so the missing-codec error is logged once per process and not once per receiver.
     */
    private static final AtomicBoolean UNAVAILABLE_REPORTED = new AtomicBoolean();

    /**
     * Volatile so the loop sees stop() called from another thread.
     */
    private volatile boolean isRunning = false;
    private Thread encoderThread = null;
    /**
     * Advances for every encoded packet, including packets whose send failed.
     */
    private long sequence = 0L;
    /** Packet-send failures; the first one per encoder is logged, the rest only counted. */
    private long sendFailures = 0L;

    // Earliest times for the next retake and still-picture checks.
    private long nextRetakeLookNanos;
    private long nextStillLookNanos;

    /** Source of the six-channel surround samples, when one is attached. */
    private SurroundBuffer surround;

    private final VolumeBoost.Limiter limiter = new VolumeBoost.Limiter();

    /** Only set when the installation asked for levelling; {@code null} costs nothing per frame. */
    private LoudnessLeveller leveller;

    private final SurroundFrame surroundFrame = new SurroundFrame();
    /** Encoders for the surround streams, created on first use. */
    private OpusCodec.Encoder frontEncoder;
    private OpusCodec.Encoder centreEncoder;
    private OpusCodec.Encoder surroundEncoder;

    /** Attaches the surround source that the encoder thread reads from. */
    public void setSurround(SurroundBuffer surround) {
        this.surround = surround;
    }

    /** Auto-paused because the whole server is paused, not the DJ; resume follows the server. */
    private boolean autoPausedForServer = false;

    /**
     * A null targets list sends without per-speaker acoustics. A null receiver means volume 50 and
     * no levelling.
     */
    public void startEncodingLoop(final AudioPlayer player, final ServerLevel level, final BlockPos pos, final List<BlockPos> targets, @Nullable final IAudioReceiver receiver) {
        if (encoder == null) {
            if (UNAVAILABLE_REPORTED.compareAndSet(false, true)) {
                org.slf4j.LoggerFactory.getLogger("Soundstage").error(
                        "Soundstage cannot encode audio on this server: the Opus native library did not load for this platform, so receivers will play nothing.",
                        OpusCodec.unavailableCause());
            }
            return;
        }

        this.isRunning = true;

        this.encoderThread = new Thread(() -> {
            long nullFrames = 0;
            long nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
            long lastSentNanos = 0L;
            try {
                while (isRunning) {
                    // The server pause is applied before the paused check, so it takes effect in
                    // the same pass.
                    applyServerPauseState(player, level, pos);
                    retake(player, level, pos);
                    advanceStill(player, level, pos);

                    if (player.isPaused()) {
                        // While paused, the loop polls every 20 ms and moves the clock back to the
                        // prefill point. Resuming then prefills again instead of bursting out the
                        // time that was missed.
                        long sleepNanos = 20_000_000L;
                        java.util.concurrent.locks.LockSupport.parkNanos(sleepNanos);
                        nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                        continue;
                    }

                    // Waits up to one frame's length. The result is null when no frame is ready.
                    AudioFrame frame = player.provide(20, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        byte[] pcm = frame.getData();
                        int volume = receiver != null ? receiver.getVolume() : 50;
                        boolean surroundRead = readSurround(frame);
                        // The surround samples are scaled before the gains are worked out, so the
                        // limiter sees them at their final level.
                        if (surroundRead) surroundFrame.applyVolume(volume);
                        double[] gains = gains(pcm, surroundRead, volume, receiver != null && receiver.isLevelling());
                        if (gains != null) VolumeBoost.apply(pcm, gains);

                        byte[] opusBytes = encoder.encode(pcm);
                        // Built with the same gains as the stereo frame, so the front and surround
                        // streams stay matched.
                        AudioPacket.SurroundBlock surroundBlock = surroundRead ? surroundBlock(gains) : null;

                        if (opusBytes != null) {
                            // A gap of more than 200 ms since the last packet marks the stream as resumed.
                            long sentNanos = System.nanoTime();
                            // The first packet is never marked as resumed. 200 ms is ten frame
                            // lengths.
                            boolean resumed = lastSentNanos != 0L
                                    && sentNanos - lastSentNanos > 200_000_000L;
                            lastSentNanos = sentNanos;

                            try {
                                if (targets != null) {
                                    // Read again for every packet, in target order, so changes at
                                    // a speaker apply from the next frame.
                                    List<SpeakerAcoustics> acoustics = new ArrayList<>(targets.size());
                                    List<Integer> volumes = new ArrayList<>(targets.size());
                                    for (BlockPos t : targets) {
                                        acoustics.add(SpeakerAudience.acousticsFor(level, t));
                                        volumes.add(SpeakerAudience.volumeFor(level, t));
                                    }
                                    NetworkHandler.sendToTracking(level, pos, targets,
                                            new AudioPacket(pos, targets, acoustics, volumes, sequence, opusBytes, resumed, frame.getTimecode(), surroundBlock));
                                } else {
                                    NetworkHandler.sendToTracking(level, pos, null,
                                            new AudioPacket(pos, null, null, null, sequence, opusBytes, resumed, frame.getTimecode(), surroundBlock));
                                }
                            } catch (Exception ex) {
                                // Swallowed so a failure can neither kill the encoder thread — leaving
                                // audio dead until the next interaction with no log — nor be reported
                                // once per packet, fifty times every second.
                                if (sendFailures++ == 0) {
                                    org.slf4j.LoggerFactory.getLogger("Soundstage").error(
                                            "Audio delivery for receiver {} failed; later failures are counted, not logged", pos, ex);
                                }
                            }

                            sequence++;
                        }

                        // The schedule advances from the previous slot and not from now, so
                        // lateness is not added up. A loop that runs behind skips sleeping and
                        // catches up.
                        nextFrameNanos += 20_000_000L;
                        long sleepNanos = nextFrameNanos - System.nanoTime();

                        if (sleepNanos > 0) {
                            java.util.concurrent.locks.LockSupport.parkNanos(sleepNanos);
                        }
                    } else {
                        nextFrameNanos += 20_000_000L;
                        long sleepNanos = nextFrameNanos - System.nanoTime();
                        if (sleepNanos > 0) {
                            java.util.concurrent.locks.LockSupport.parkNanos(sleepNanos);
                        } else {
                            // A missing frame while behind schedule moves the clock to now, so a
                            // stall causes no burst afterwards.
                            nextFrameNanos = System.nanoTime();
                        }
                        nullFrames++;
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                // Any other escape kills this thread and stops every sound at this receiver with no
                // other trace — so it goes on the record.
                org.slf4j.LoggerFactory.getLogger("Soundstage")
                        .error("Encoder loop for receiver {} died; audio stops until the next interaction", pos, e);
            }

            // Closed on the thread that used them, however the loop ended. The three surround
            // encoders are created together, so checking one is enough.
            encoder.close();
            if (frontEncoder != null) {
                frontEncoder.close();
                centreEncoder.close();
                surroundEncoder.close();
            }
        });

        this.encoderThread.setName("Soundstage-Encoder-" + pos.toShortString());
        // A daemon thread never keeps the JVM alive.
        this.encoderThread.setDaemon(true);
        this.encoderThread.start();
    }

    /** At most once a second, asks the scheduler to retake surround or picture for the playing video track. */
    private void retake(AudioPlayer player, ServerLevel level, BlockPos pos) {
        long now = System.nanoTime();
        if (now < nextRetakeLookNanos) return;
        // Checked at most once a second.
        nextRetakeLookNanos = now + 1_000_000_000L;
        AudioTrack track = player.getPlayingTrack();
        if (!(track instanceof VideoCapableTrack video)) return;
        boolean surround = video.surroundPending();
        VideoCapableTrack.PictureRetake picture = video.pictureRetake();
        if (!surround && picture == VideoCapableTrack.PictureRetake.NONE) return;
        // Back off for five seconds once a retake has been requested.
        nextRetakeLookNanos = now + 5_000_000_000L;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        // The scheduler runs on the server thread. The identity check there drops the request if
        // the track changed in the meantime.
        server.execute(() -> {
            TrackScheduler scheduler = AudioManagerState.scheduler(pos, level);
            if (scheduler != null && player.getPlayingTrack() == track) scheduler.retake(surround, picture);
        });
    }

    /** Clocks a still picture to the next entry once its display time is up. */
    private void advanceStill(AudioPlayer player, ServerLevel level, BlockPos pos) {
        AudioTrack track = player.getPlayingTrack();
        if (!(track instanceof VideoCapableTrack video) || !video.isStill() || player.isPaused()) return;
        // The display time is in seconds and the position in milliseconds, so 10 s becomes 10000
        // ms.
        if (track.getPosition() < SoundstageConfig.imageDisplaySeconds() * 1000L) return;
        long now = System.nanoTime();
        if (now < nextStillLookNanos) return;
        // While the still overstays, a request goes out at most every 250 ms.
        nextStillLookNanos = now + 250_000_000L;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        server.execute(() -> {
            TrackScheduler scheduler = AudioManagerState.scheduler(pos, level);
            if (scheduler != null) scheduler.advanceStill(track);
        });
    }

    /**
     * Pauses the player while the whole server is paused, and hands the resume to the server
     * thread once the server unpauses.
     */
    private void applyServerPauseState(AudioPlayer player, ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        if (server == null) return;
        boolean serverPaused = ServerPause.isPaused(server);
        if (serverPaused && !autoPausedForServer) {
            // The player is only auto-paused if it was playing. A pause the DJ made is therefore
            // never undone when the server resumes.
            if (!player.isPaused()) {
                player.setPaused(true);
                autoPausedForServer = true;
            }
        } else if (!serverPaused && autoPausedForServer) {
            autoPausedForServer = false;
            // The resume runs on the server thread.
            server.execute(() -> AudioManager.get().resumeAfterServerPause(pos, level, player));
        }
    }

    /** Gains for this frame from the volume boost and optional levelling, or null when neither applies. */
    private double[] gains(byte[] pcm, boolean surroundRead, int volume, boolean levelling) {
        double boost = VolumeBoost.extraGainFor(volume);
        // Dropped when levelling is off, so turning it back on starts from fresh state.
        if (!levelling) leveller = null;
        if (!levelling && boost <= 1.0) {
            // Nothing amplifies, so there is nothing for the limiter to hold back.
            limiter.reset();
            return null;
        }
        double[] levels = null;
        if (levelling) {
            if (leveller == null) leveller = new LoudnessLeveller();
            // The leveller is told the gain the volume slider already contributes.
            levels = leveller.gains(pcm, VolumeBoost.lavaPlayerGain(volume));
        }
        // The limiter also sees the surround samples, so the shared gains keep them from clipping.
        return limiter.gains(pcm, surroundRead ? surroundFrame.samples() : null, boost, levels);
    }

    /** Reads the surround samples matching this frame's timecode, if a surround source wants them. */
    private boolean readSurround(AudioFrame frame) {
        if (surround == null || !surround.wanted()) return false;
        // The timecode in ms times 48 gives the sample position at 48 kHz, so 1000 ms becomes
        // sample 48000.
        return surround.read(frame.getTimecode() * 48L, FRAME_SIZE, surroundFrame.samples());
    }

    private AudioPacket.SurroundBlock surroundBlock(double[] gains) {
        surroundFrame.split(gains);
        // All three are created together on the first surround frame.
        if (frontEncoder == null) {
            frontEncoder = new OpusCodec.Encoder();
            centreEncoder = new OpusCodec.Encoder();
            surroundEncoder = new OpusCodec.Encoder();
        }
        byte[] front = frontEncoder.encode(surroundFrame.front());
        byte[] centre = centreEncoder.encode(surroundFrame.centreAndLfe());
        byte[] rear = surroundEncoder.encode(surroundFrame.surround());
        // The surround block is sent whole or not at all.
        return front != null && centre != null && rear != null ? new AudioPacket.SurroundBlock(front, centre, rear) : null;
    }

    public void stop() {
        // Clearing the flag ends the loop at its next check. The interrupt wakes a thread that is
        // blocked in provide or parked.
        this.isRunning = false;
        if (this.encoderThread != null) {
            this.encoderThread.interrupt();
        }
    }

    public boolean isAlive() {
        // False before a start, after the thread exits, and when the codec was missing.
        return this.encoderThread != null && this.encoderThread.isAlive();
    }
}
