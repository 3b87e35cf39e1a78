package com.callaza.soundstage.audio;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.VolumeBoost;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.NetworkHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Server-side Opus encoder and audio sender for a Receiver.
 */
public class AudioEncoder {

    /**
     * 960 samples at 48000 Hz is one 20 ms frame per channel, which is the pacing step used
     * throughout the loop.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    public static final int FRAME_SIZE = 960;
    public static final int MAX_PACKET_SIZE = 4000;
    /**
     * The clock starts 500 ms in the past, so the first 25 frames (500 / 20) are sent without
     * sleeping.
     */
    private static final long PREFILL_NANOS = 500_000_000L;

    /** Null where the Opus native library did not load for this platform. */
    private final OpusCodec.Encoder encoder =
            OpusCodec.available() ? new OpusCodec.Encoder() : null;

    /** Whether the playback-unavailable error has been logged, so it is raised only once. */
    private static final java.util.concurrent.atomic.AtomicBoolean UNAVAILABLE_REPORTED =
            new java.util.concurrent.atomic.AtomicBoolean();

    private volatile boolean isRunning = false;
    private Thread encoderThread = null;
    /**
     * Advances for every encoded frame, even when its send failed.
     */
    private long sequence = 0;
    private long sendFailures = 0;

    private com.callaza.soundstage.core.video.SurroundBuffer surround;
    private final com.callaza.soundstage.core.VolumeBoost.Limiter limiter =
            new com.callaza.soundstage.core.VolumeBoost.Limiter();
    /** Created when levelling is first wanted, and dropped when it is switched off. */
    private com.callaza.soundstage.core.LoudnessLeveller leveller;
    private final com.callaza.soundstage.core.video.SurroundFrame surroundFrame =
            new com.callaza.soundstage.core.video.SurroundFrame();
    private OpusCodec.Encoder frontEncoder, centreEncoder, surroundEncoder;

    /** Installs this track's surround feed. Null where the source carries no surround. */
    public void setSurround(com.callaza.soundstage.core.video.SurroundBuffer surround) {
        this.surround = surround;
    }

    /**
     * Starts encoding and delivering the audio stream.
     *
     * @param player        the player whose frames are encoded
     * @param level         the level the receiver stands in
     * @param pos           the receiver being fed
     * @param broadcastTargets speaker positions to send to, or null to send to those tracking
     *                      the receiver
     * @param receiver      the receiver, read for its live volume and levelling setting, or null
     */
    public void startEncodingLoop(AudioPlayer player,
                                  ServerLevel level,
                                  BlockPos pos,
                                  List<BlockPos> broadcastTargets,
                                  @Nullable IAudioReceiver receiver) {
        // Without Opus the loop never starts and isAlive() stays false; the error is logged once
        // per process, not once per receiver.
        if (this.encoder == null) {
            if (UNAVAILABLE_REPORTED.compareAndSet(false, true)) {
                LoggerFactory.getLogger("Soundstage").error(
                        "Soundstage cannot encode audio on this server: the Opus native library "
                                + "did not load for this platform, so receivers will play nothing.",
                        OpusCodec.unavailableCause());
            }
            return;
        }
        this.isRunning = true;
        this.encoderThread = new Thread(() -> {
            long consecutiveNulls = 0;
            long nextFrameTime = System.nanoTime() - PREFILL_NANOS;

            // When a frame was last sent, so a gap in the source marks the next packet as resumed.
            long lastFrameSentAt = 0;
            try {
                while (isRunning) {
                    // Server pause is applied before the isPaused check below, so a server pause
                    // takes effect in the same pass.
                    applyServerPauseState(player, level, pos);
                    retakeForSurround(player, level, pos);

                    // While paused, poll every frame length and re-anchor the clock so playback
                    // restarts with a fresh prefill.
                    if (player.isPaused()) {
                        final long backOff = 20_000_000L; // 20 ms, one frame
                        java.util.concurrent.locks.LockSupport.parkNanos(backOff);
                        nextFrameTime = System.nanoTime() - PREFILL_NANOS;
                        continue;
                    }

                    // Waits up to 20 ms for the next frame.
                    AudioFrame frame = player.provide(20, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        // Test fault: make the encoder thread wait on the server thread.
                        if (com.callaza.soundstage.RigStaging.fault("encoder-waits-for-server"))
                            level.getServer().executeBlocking(() -> { });
                        byte[] data = frame.getData();

                        final var receiverNow = receiver;
                        // 50 is the volume used when there is no receiver.
                        int volume = receiverNow != null ? receiverNow.getVolume() : 50;

                        // Surround is read before the gains are worked out so the limiter sees the
                        // rear samples as well.
                        boolean haveRear = readSurround(frame);
                        // The surround channels follow the receiver's volume like the front.
                        if (haveRear) surroundFrame.applyVolume(volume);
                        double[] gains = gains(data, haveRear, volume,
                                receiverNow != null && receiverNow.isLevelling()
                                        && !com.callaza.soundstage.RigStaging.fault("levelling-ignored"));
                        // Null gains: no boost and no levelling, the PCM goes out untouched.
                        if (gains != null) VolumeBoost.apply(data, gains);

                        // Encodes the PCM after the gains were applied to it in place.
                        byte[] encoded = encoder.encode(data);
                        // The surround block is split with the same gains as the front.
                        AudioPacket.SurroundBlock rear =
                                haveRear ? surroundBlock(gains) : null;

                        if (encoded != null) {
                            // A long gap since the last sent frame marks this packet as resumed.
                            long now = System.nanoTime();
                            // 200 ms is ten frame lengths.
                            boolean afterAGap = lastFrameSentAt != 0
                                    && now - lastFrameSentAt > 200_000_000L;
                            lastFrameSentAt = now;

                            try {
                                if (broadcastTargets != null) {
                                    // Acoustics and volume are looked up per frame for every target speaker.
                                    java.util.List<SpeakerAcoustics> acoustics =
                                            new java.util.ArrayList<>(broadcastTargets.size());
                                    java.util.List<Integer> volumes =
                                            new java.util.ArrayList<>(broadcastTargets.size());
                                    for (BlockPos t : broadcastTargets) {
                                        acoustics.add(SpeakerAudience.acousticsFor(level, t));
                                        volumes.add(SpeakerAudience.volumeFor(level, t));
                                    }
                                    NetworkHandler.sendToTracking(level, pos, broadcastTargets,
                                            new AudioPacket(pos, broadcastTargets, acoustics, volumes, sequence, encoded,
                                                    afterAGap, frame.getTimecode(), rear));
                                } else {
                                    NetworkHandler.sendToTracking(level, pos, null,
                                            new AudioPacket(pos, null, null, null, sequence, encoded,
                                                    afterAGap, frame.getTimecode(), rear));
                                }
                            } catch (Exception ex) {
                                // A failed send must not end the stream; only the first failure is logged.
                                if (sendFailures++ == 0) {
                                    LoggerFactory.getLogger("Soundstage").error(
                                            "Audio delivery for receiver {} failed; later failures are counted, not logged",
                                            pos, ex);
                                }
                            }
                            sequence++;
                        }

                        // Sleep until the next 20 ms frame slot.
                        nextFrameTime += 20_000_000L;
                        long idleNanos = nextFrameTime - System.nanoTime();
                        if (idleNanos > 0) {
                            java.util.concurrent.locks.LockSupport.parkNanos(idleNanos);
                        }
                    } else {
                        // No frame: keep the 20 ms pace, and re-anchor if the schedule has fallen behind.
                        nextFrameTime += 20_000_000L;
                        long idleNanos = nextFrameTime - System.nanoTime();
                        if (idleNanos > 0) {
                            java.util.concurrent.locks.LockSupport.parkNanos(idleNanos);
                        } else {
                            // No frame and behind schedule: restart the clock from now so the
                            // missed slots are not replayed as a burst.
                            nextFrameTime = System.nanoTime();
                        }
                        consecutiveNulls++;
                    }
                }
            } catch (InterruptedException ignored) {
                // Interrupted: the loop is stopping.
            } catch (Exception e) {
                LoggerFactory.getLogger("Soundstage").error(
                        "Encoder loop for receiver {} died; audio stops until the next interaction",
                        pos, e);
            }
            // The surround encoders exist only once a surround frame was encoded.
            encoder.close();
            // The three surround encoders are always created together, so checking one is enough.
            if (frontEncoder != null) {
                frontEncoder.close();
                centreEncoder.close();
                surroundEncoder.close();
            }
        });

        this.encoderThread.setName("Soundstage-Encoder-" + pos.toShortString());
        // Daemon, so a running encoder does not keep the JVM alive.
        this.encoderThread.setDaemon(true);
        this.encoderThread.start();
    }

    /** Whether this loop paused the player for a server pause, so it resumes it afterwards. */
    private boolean autoPausedForServer = false;

    /** When to next look for a pending surround, as a nanotime. See {@link #retakeForSurround}. */
    private long nextSurroundLookNanos;

    /**
     * Once a second, asks the scheduler to retake a video track whose surround is pending, then
     * waits five seconds before looking again.
     */
    private void retakeForSurround(final AudioPlayer player, final ServerLevel level, final BlockPos pos) {
        long now = System.nanoTime();
        // Throttles the check to once a second; after a retake is requested the next look waits
        // five seconds instead.
        if (now < nextSurroundLookNanos) return;
        nextSurroundLookNanos = now + 1_000_000_000L;

        AudioTrack track = player.getPlayingTrack();
        if (!(track instanceof com.callaza.soundstage.audio.video.VideoCapableTrack video)
                || !video.surroundPending())
            return;
        // Test fault: never retake.
        if (com.callaza.soundstage.RigStaging.fault("surround-not-retaken")) return;
        nextSurroundLookNanos = now + 5_000_000_000L;

        MinecraftServer server = level.getServer();
        if (server == null) return;
        // Retaken on the server thread, and only if the track is still the one playing.
        server.execute(() -> {
            com.callaza.soundstage.audio.TrackScheduler scheduler = AudioManagerState.scheduler(pos, level);
            if (scheduler != null && player.getPlayingTrack() == track) scheduler.retakeForSurround();
        });
    }

    /**
     * Pauses the player while the server is paused and resumes it afterwards, but only if this
     * loop did the pausing.
     */
    private void applyServerPauseState(final AudioPlayer player, final ServerLevel level, final BlockPos pos) {
        final var server = level.getServer();
        if (server == null) return;

        boolean pausedNow = com.callaza.soundstage.util.ServerPause.isPaused(server);
        // Pauses only a player that was playing, so a player the user had paused is not resumed
        // when the server resumes.
        if (pausedNow && !autoPausedForServer) {
            if (!player.isPaused()) {
                player.setPaused(true);
                autoPausedForServer = true;
            }
        } else if (!pausedNow && autoPausedForServer) {
            // The flag is cleared before the resume is queued, so the resume is queued only once
            // per server pause.
            autoPausedForServer = false;
            // Resumed on the server thread through the manager.
            server.execute(() -> AudioManager.get().resumeAfterServerPause(pos, level, player));
        }
    }

    /**
     * Per-sample gains from the volume boost and optional levelling, limited across the front and,
     * when read, the surround samples. Null when neither boost nor levelling applies.
     */
    private double[] gains(byte[] frame, boolean haveRear, int volume, boolean levelling) {
        double extra = VolumeBoost.extraGainFor(volume);
        // Levelling off: drop its state so it starts fresh next time.
        if (!levelling) leveller = null;
        // An extra gain of 1.0 or less means no boost.
        if (!levelling && extra <= 1.0) {
            // Nothing to apply: reset the limiter.
            limiter.reset();
            return null;
        }
        double[] levelled = null;
        if (levelling) {
            if (leveller == null) leveller = new com.callaza.soundstage.core.LoudnessLeveller();
            levelled = leveller.gains(frame, VolumeBoost.lavaPlayerGain(volume));
        }
        // One limiter across front and rear keeps both within the same limit and under the same
        // gains.
        return limiter.gains(frame, haveRear ? surroundFrame.samples() : null, extra, levelled);
    }

    /**
     * Reads the surround samples at this frame's position into the reusable frame buffer.
     * False when there are none for it.
     */
    private boolean readSurround(final AudioFrame front) {
        if (surround == null || !surround.wanted()) return false;
        // The timecode is in milliseconds: 48 samples per millisecond.
        if (!surround.read(front.getTimecode() * 48L, FRAME_SIZE, surroundFrame.samples())) return false;
        // Test fault: swap channels 2 and 4 of every six-channel sample.
        if (com.callaza.soundstage.RigStaging.fault("surround-swap")) {
            short[] s = surroundFrame.samples();
            // Samples are interleaved six to a frame slot, so i steps one slot at a time.
            for (int i = 0; i < s.length; i += 6) {
                short t = s[i + 2];
                s[i + 2] = s[i + 4];
                s[i + 4] = t;
            }
        }
        return true;
    }

    /** Splits the six channels with the front's gains and encodes them as three stereo pairs. */
    private AudioPacket.SurroundBlock surroundBlock(double[] gains) {
        // The gains may be null, when neither boost nor levelling applies.
        surroundFrame.split(gains);
        // Created on the first frame that carries surround, not when a track starts.
        if (frontEncoder == null) {
            frontEncoder = new OpusCodec.Encoder();
            centreEncoder = new OpusCodec.Encoder();
            surroundEncoder = new OpusCodec.Encoder();
        }
        byte[] front = frontEncoder.encode(surroundFrame.front());
        byte[] centre = centreEncoder.encode(surroundFrame.centreAndLfe());
        byte[] rears = surroundEncoder.encode(surroundFrame.surround());
        if (front == null || centre == null || rears == null) return null;
        return new AudioPacket.SurroundBlock(front, centre, rears);
    }

    /**
     * Does not wait for the thread; it may still be closing its encoders when this returns.
     */
    public void stop() {
        this.isRunning = false;
        if (this.encoderThread != null) {
            this.encoderThread.interrupt();
        }
    }

    /**
     * False before the first start and whenever Opus was unavailable.
     */
    public boolean isAlive() {
        return this.encoderThread != null && this.encoderThread.isAlive();
    }
}
