package com.callaza.soundstage.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.block.IAudioReceiver;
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

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Runs one encode thread per receiver. Each 20 ms frame from the lavaplayer AudioPlayer gets
 * volume, boost, limiter and optional levelling, is Opus-encoded with up to three extra surround
 * streams, and is sent to the tracking players.
 */
public class AudioEncoder {

    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    /**
     * 960 samples per channel is 48000 × 0.020 s.
     */
    public static final int FRAME_SIZE = 960; // 20ms at 48kHz
    public static final int MAX_PACKET_SIZE = 4000;

    // The pacing clock starts this far behind real time, so the first frames are sent
    // without waiting and a backlog builds up.
    private static final long PREFILL_NANOS = 500_000_000L;

    /**
     * Null when the Opus native library did not load. startEncodingLoop then starts no thread, so
     * isAlive() stays false.
     */
    private final OpusCodec.Encoder encoder = OpusCodec.available() ? new OpusCodec.Encoder() : null;

    /** Warn once about a missing native library, however many receivers are playing. */
    private static final AtomicBoolean UNAVAILABLE_REPORTED = new AtomicBoolean();
    private volatile boolean isRunning = false;
    private Thread encoderThread = null;
    /**
     * Advanced for every encoded packet, even one whose delivery threw, so a failed send still
     * uses up its number.
     */
    private long sequence = 0;

    /**
     * Packet deliveries that threw, from this encoder's one thread; logged on the first
     * and then counted.
     */
    private long sendFailures = 0;


    private SurroundBuffer surround;
    private final VolumeBoost.Limiter limiter = new VolumeBoost.Limiter();
    /** Slow level controller for a Levelling receiver; null until the toggle is on, and dropped when it is off. */
    private LoudnessLeveller leveller;
    /** Reused per packet so the encode thread allocates nothing. */
    private final SurroundFrame surroundFrame = new SurroundFrame();
    /** Created on the first 5.1 frame, once the source is known to be a surround one. */
    private OpusCodec.Encoder frontEncoder;

    private OpusCodec.Encoder centreEncoder;
    private OpusCodec.Encoder surroundEncoder;

    /**
     * The surround branch's source, or null when there is none.
     */
    public void setSurround(SurroundBuffer surround) {
        this.surround = surround;
    }

    /**
     * targets null sends a plain packet with no per-speaker acoustics or gains. The player, level
     * and pos are captured by the thread for its whole life.
     */
    public void startEncodingLoop(AudioPlayer player, class_3218 level, class_2338 pos, @Nullable List<class_2338> targets, @Nullable IAudioReceiver receiver) {
        if (encoder == null) {
            // Shared across all instances, so the error is logged once however many receivers try
            // to play.
            if (UNAVAILABLE_REPORTED.compareAndSet(false, true)) {
                org.slf4j.LoggerFactory.getLogger("Soundstage").error(
                        "Soundstage cannot encode audio on this server: the Opus native "
                                + "library did not load for this platform, so receivers will "
                                + "play nothing.",
                        OpusCodec.unavailableCause());
            }
            return;
        }
        isRunning = true;
        encoderThread = new Thread(() -> {
            long consecutiveNulls = 0; // Track underruns
            // With a 500 ms head start and a 20 ms step, the first 25 frames are sent without
            // parking.
            long nextFrameTime = System.nanoTime() - PREFILL_NANOS;
            // When this loop last sent a packet, to flag a packet that follows a gap.
            long lastSentAt = 0;

            while (isRunning) {
                try {
                    // Checked before isPaused() below, so a server pause takes effect in this same
                    // iteration.
                    applyServerPauseState(player, level, pos);
                    retakeForSurround(player, level, pos);
                    // Do not consume frames from lavaplayer while paused
                    if (player.isPaused()) {
                        // Sleep to prevent CPU spinning
                        long pauseSleep = 20_000_000L; // 20ms
                        LockSupport.parkNanos(pauseSleep);
                        // Restarting the clock on every paused tick means that after resuming
                        // there is a fresh 500 ms prefill, with no catch-up for the paused time.
                        nextFrameTime = System.nanoTime() - PREFILL_NANOS;
                        continue;
                    }
                    // The 20ms poll guarantees we yield CPU if there are no frames.
                    AudioFrame frame = player.provide(20L, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        if (RigStaging.fault("encoder-waits-for-server")) {
                            level.method_8503().method_19537(() -> {
                            });
                        }

                        // 1. Get the PCM bytes
                        byte[] pcm = frame.getData();

                        // 2. Volume, defaulting to 50 without a receiver.
                        int volume = receiver != null ? receiver.getVolume() : 50;
                        // The surround frame is read and volume-scaled before gains() runs, so the
                        // limiter sees the surround samples as well as the stereo ones.
                        boolean surroundRead = readSurround(frame);
                        if (surroundRead) surroundFrame.applyVolume(volume);
                        // 3. Boost, limiter and levelling gains, shared by the stereo mix
                        //    and the surround channels.
                        double[] gains = gains(pcm, surroundRead, volume,
                                receiver != null && receiver.isLevelling()
                                        && !RigStaging.fault("levelling-ignored"));
                        // Null gains means neither boost nor levelling applies, and the PCM passes
                        // through untouched.
                        if (gains != null) {
                            VolumeBoost.apply(pcm, gains);
                        }

                        // 4. Encode.
                        byte[] opusBytes = encoder.encode(pcm);
                        // Uses the same gains as the stereo mix. Null when any surround encode
                        // fails, and the packet then carries no surround.
                        AudioPacket.SurroundBlock surroundBlock = surroundRead
                                ? surroundBlock(gains) : null;

                        if (opusBytes != null) {
                            // A packet sent more than 200 ms after the previous one is
                            // marked as resuming after a gap.
                            long now = System.nanoTime();
                            // lastSentAt 0 means nothing has been sent yet, so the first packet is
                            // never flagged. For example, sends at 0 ms and 260 ms flag the second
                            // one.
                            boolean afterGap = lastSentAt != 0
                                    && now - lastSentAt > 200_000_000L;
                            lastSentAt = now;

                            try {
                                if (targets != null) {
                                    // Acoustics and volume are looked up per target speaker.
                                    List<SpeakerAcoustics> targetAcoustics = new ArrayList<>(targets.size());
                                    List<Integer> targetGains = new ArrayList<>(targets.size());
                                    for (class_2338 t : targets) {
                                        targetAcoustics.add(SpeakerAudience.acousticsFor(level, t));
                                        targetGains.add(SpeakerAudience.volumeFor(level, t));
                                    }
                                    NetworkHandler.sendToTracking(level, pos, targets,
                                            new AudioPacket(pos, targets, targetAcoustics, targetGains,
                                                    sequence, opusBytes, afterGap,
                                                    frame.getTimecode(), surroundBlock));
                                } else {
                                    NetworkHandler.sendToTracking(level, pos, null,
                                            new AudioPacket(pos, null, null, null,
                                                    sequence, opusBytes, afterGap,
                                                    frame.getTimecode(), surroundBlock));
                                }
                            } catch (Exception e) {
                                // Counted, not logged: this loop runs every 20 ms, so only
                                // the first failure is logged.
                                if (sendFailures++ == 0) {
                                    org.slf4j.LoggerFactory.getLogger("Soundstage").error(
                                            "Audio delivery for receiver {} failed; later "
                                                    + "failures are counted, not logged", pos, e);
                                }
                            }
                            sequence++;
                        }

                        // 5. Pace on the clock, not off whether provide() had to wait.
                        nextFrameTime += 20_000_000;
                        long sleepNanos = nextFrameTime - System.nanoTime();
                        if (sleepNanos > 0) {
                            LockSupport.parkNanos(sleepNanos);
                        }
                    } else {
                        // Timeout. Sleep to prevent CPU spinning.
                        nextFrameTime += 20_000_000;
                        long sleepNanos = nextFrameTime - System.nanoTime();
                        if (sleepNanos > 0) {
                            LockSupport.parkNanos(sleepNanos); // Sleep for remaining time
                        } else {
                            // Unlike the frame path, a lagging underrun resets the clock, so a
                            // long stall does not cause a burst of frames afterwards.
                            nextFrameTime = System.nanoTime(); // We are severely lagging, reset clock
                        }
                        consecutiveNulls++;
                    }
                } catch (InterruptedException e) {
                    // stop() interrupts the thread. provide() throws here, while a park simply
                    // returns and the isRunning check ends the loop.
                    break; // Exit the while(isRunning) loop safely
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger("Soundstage").error(
                            "Encoder loop for receiver {} died; audio stops until the next interaction",
                            pos, e);
                    // Any other error ends this thread for good. Nothing here restarts it.
                    break;
                }
            }

            // The encoders are closed on the encode thread after the loop, so a close never
            // overlaps an encode.
            encoder.close();
            // All three surround encoders are created together, so checking one covers the others.
            if (frontEncoder != null) {
                frontEncoder.close();
                centreEncoder.close();
                surroundEncoder.close();
            }
        });

        // Daemon, so a lingering encoder does not keep the JVM alive.
        encoderThread.setName("Soundstage-Encoder-" + pos.method_23854());
        encoderThread.setDaemon(true);
        encoderThread.start();
    }

    /** The playing track is checked once a second, not every frame. */
    private long nextSurroundLookNanos;

    /**
     * Checks at most once a second whether the playing track wants a surround retake. Once one is
     * requested, it waits five seconds before looking again.
     */
    private void retakeForSurround(AudioPlayer player, class_3218 level, class_2338 pos) {
        long now = System.nanoTime();
        if (now < nextSurroundLookNanos) return;
        nextSurroundLookNanos = now + 1_000_000_000L;

        AudioTrack track = player.getPlayingTrack();
        if (!(track instanceof VideoCapableTrack video) || !video.surroundPending()) return;

        if (RigStaging.fault("surround-not-retaken")) {
            return;
        }

        // Look again only after five seconds while the retake is under way.
        nextSurroundLookNanos = now + 5_000_000_000L;

        MinecraftServer server = level.method_8503();
        if (server == null) return;
        // The retake runs on the server thread, and only if the same track instance is still
        // playing by then.
        server.execute(() -> {
            TrackScheduler scheduler = AudioManagerState.scheduler(pos, level);
            if (scheduler != null && player.getPlayingTrack() == track) {
                scheduler.retakeForSurround();
            }
        });
    }

    /** Whether this encoder paused the player because the server paused, so it is ours to lift. */
    private boolean autoPausedForServer = false;

    /**
     * Only a pause this encoder set itself is lifted. A player that was already paused when the
     * server paused stays paused afterwards.
     */
    private void applyServerPauseState(AudioPlayer player, class_3218 level, class_2338 pos) {
        MinecraftServer server = level.method_8503();
        if (server == null) return;

        boolean serverPaused = ServerPause.isPaused(server);
        if (serverPaused && !autoPausedForServer) {
            if (!player.isPaused()) {
                player.setPaused(true);
                autoPausedForServer = true;
            }
        } else if (!serverPaused && autoPausedForServer) {
            autoPausedForServer = false;
            // Resume on the game thread.
            server.execute(() -> AudioManager.get().resumeAfterServerPause(pos, level, player));
        }
    }

    /**
     * What the samples are to carry this tick, or null to pass them through untouched.
     */
    private double[] gains(byte[] pcm, boolean surroundRead, int volume, boolean levelling) {
        // Turning levelling off drops the leveller, so turning it on again starts from fresh
        // state.
        double boost = VolumeBoost.extraGainFor(volume);
        if (!levelling) this.leveller = null;
        // With no boost and no levelling, the limiter is reset so it does not carry old state into
        // a later boosted stretch.
        if (!levelling && boost <= 1.0) {
            limiter.reset();
            return null;
        }
        // The loudness controller targets the level matching LavaPlayer's volume mapping.
        double[] levels = null;
        if (levelling) {
            if (this.leveller == null) this.leveller = new LoudnessLeveller();
            levels = this.leveller.gains(pcm, VolumeBoost.lavaPlayerGain(volume));
        }
        return limiter.gains(pcm, surroundRead ? surroundFrame.samples() : null, boost,
                levels);
    }

    /**
     * Pulls the surround audio for this frame, positioned by the frame's own timecode.
     */
    private boolean readSurround(AudioFrame frame) {
        if (surround == null || !surround.wanted()) return false;
        // 48 samples per millisecond at 48kHz.
        if (!surround.read(frame.getTimecode() * 48L,
                FRAME_SIZE, surroundFrame.samples())) return false;

        if (com.callaza.soundstage.RigStaging.fault("surround-swap")) {
            short[] six = surroundFrame.samples();
            for (int i = 0; i < six.length; i += 6) {
                short centre = six[i + 2];
                six[i + 2] = six[i + 4];
                six[i + 4] = centre;
            }
        }
        return true;
    }

    /** Splits the frame that readSurround filled, and encodes the three channel groups. */
    private AudioPacket.SurroundBlock surroundBlock(double[] gains) {
        // The same gains as the stereo mix, possibly null, are applied while splitting.
        surroundFrame.split(gains);

        // Created lazily on the first surround frame. Stereo-only sources never allocate them.
        if (frontEncoder == null) {
            frontEncoder = new OpusCodec.Encoder();
            centreEncoder = new OpusCodec.Encoder();
            surroundEncoder = new OpusCodec.Encoder();
        }

        byte[] front = frontEncoder.encode(surroundFrame.front());
        byte[] centre = centreEncoder.encode(surroundFrame.centreAndLfe());
        byte[] rear = surroundEncoder.encode(surroundFrame.surround());

        return front == null || centre == null || rear == null
                ? null : new AudioPacket.SurroundBlock(front, centre, rear);
    }

    /**
     * Does not wait for the thread. Callers can poll isAlive() to see when it has exited.
     */
    public void stop() {
        isRunning = false;
        if (encoderThread != null) {
            encoderThread.interrupt(); // Break out of any parks immediately
        }
    }

    /** Whether the encode thread this instance owns is still running. */
    public boolean isAlive() {
        return encoderThread != null && encoderThread.isAlive();
    }
}
