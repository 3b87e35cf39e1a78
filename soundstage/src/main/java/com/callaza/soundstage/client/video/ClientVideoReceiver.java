package com.callaza.soundstage.client.video;

import com.mojang.blaze3d.systems.RenderSystem;
import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.video.DecodedFrames;
import com.callaza.soundstage.core.video.H264FrameDecoder;
import com.callaza.soundstage.core.video.H264Headers;
import com.callaza.soundstage.core.video.VideoClock;
import com.callaza.soundstage.core.video.VideoUnitQueue;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One receiver's video: a decode thread turns incoming H.264 units into RGBA
 * pictures held in a small pool of slots, and the render thread uploads the
 * picture the video clock has reached into the receiver's texture.
 *
 * <p>The video clock follows the receiver's audio while it is heard
 * ({@link #heardMillis}); without audio the picture runs on free time.
 */
final class ClientVideoReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Decoded pictures the decode thread holds ahead of the screen. */
    static final int MAX_HELD = 3;

    /**
     * Slots the decode thread may allocate; past this cap it waits for one to
     * come back rather than growing the pool.
     */
    static final int POOL_SIZE = 4;

    /** Largest picture, in pixels, that is decoded. */
    static final long MAX_CODED_PIXELS = 4_456_448L;

    /** How long a receiver must have been quiet before a packet of another generation restarts it. */
    private static final long ADOPT_AFTER_NANOS = 2_000_000_000L;

    /** Set once the presented-frame listener has thrown; later failures are not logged. */
    private static boolean listenerFailureReported;

    /**
     * How long a screen may go unread and still count as watched. Past it the
     * decoder drops its decoded pictures and keeps only the queue from its
     * latest keyframe.
     */
    static final long SEEN_WINDOW_NANOS = 1_000_000_000L;

    /**
     * How long the decode thread waits while nothing can be decoded — the screen
     * is unwatched or the queue is empty. Notifications on {@code lock} (a frame
     * queued, a slot freed, the screen read) wake it sooner.
     */
    private static final long IDLE_WAIT_MILLIS = 250L;

    /**
     * How long the decode thread waits when decoding is held back — no room for
     * another picture, no free slot, or no known due time for the next unit — a
     * short bounded poll.
     */
    private static final long BUSY_WAIT_MILLIS = 10L;

    final BlockPos pos;
    private final Identifier textureId;
    /** Makes each receiver instance's texture id unique, even for a reused position. */
    private static final AtomicLong TEXTURE_SERIAL = new AtomicLong();

    private VideoTexture texture;
    private ClientVideoReceivers.Frame shown;

    /** The render frame last presented: {@link #present} does its work at most once per render frame. */
    private long presentedRenderFrame = Long.MIN_VALUE;
    private ClientVideoReceivers.Frame presented;

    // When the screen was last read, in nanoTime. Volatile: written on the
    // render thread, read by the decode thread to judge whether it is watched.
    private volatile long lastSeenNanos = Long.MIN_VALUE / 2;

    /** Units the decode thread has taken off the queue. */
    private final AtomicLong decodedUnits = new AtomicLong();

    /** Units the decode side has taken off the queue — see the field. */
    long decodedUnitCount() {
        return decodedUnits.get();
    }

    private final VideoClock clock;

    private final Object lock = new Object();
    private final VideoUnitQueue units = new VideoUnitQueue();
    private final DecodedFrames<Slot> frames = new DecodedFrames<>();
    private final ArrayDeque<Slot> free = new ArrayDeque<>(POOL_SIZE);
    private int slots;
    private boolean started;
    private int generation;
    private int epoch;
    private boolean active;
    private long lastAcceptedNanos;
    private boolean closed;

    ClientVideoReceiver(BlockPos pos, long clockOffsetMillis) {
        this.pos = pos.immutable();
        // The id joins the position with a process-wide serial. For example, position 10, 64, 20
        // with serial 7 gives soundstage:video/10_64_20_7, so a receiver recreated at the same
        // spot never reuses an id whose release may still be queued.
        this.textureId = Identifier.fromNamespaceAndPath("soundstage", "video/"
                + pos.getX() + "_" + pos.getY() + "_" + pos.getZ() + "_"
                + TEXTURE_SERIAL.incrementAndGet());
        this.clock = new VideoClock(clockOffsetMillis);
        // The decode thread lives as long as the receiver. It exits when close sets closed, on
        // interrupt, or on an unexpected error. It is a daemon, so it cannot keep the process
        // alive.
        Thread decoder = new Thread(this::decodeLoop, "Soundstage-Video-Decode-" + this.pos.toShortString());
        decoder.setDaemon(true);
        decoder.start();
    }

    void start(int generation, long nowNanos) {
        // This counts as a repeat only while the same generation is running. A start after a stop
        // of that generation drops the picture like a new one.
        boolean sameGeneration = started && active && generation == this.generation;
        started = true;
        this.generation = generation;
        active = true;
        this.lastAcceptedNanos = nowNanos;
        if (sameGeneration) {
            // A repeated start of the running generation keeps the shown picture.
            this.presented = null;
            this.presentedRenderFrame = Long.MIN_VALUE;
        } else {
            // A new or restarted generation drops the old picture.
            forgetPicture();
        }
        clock.start(nowNanos);
        // Units and pictures queued before the start are discarded.
        synchronized (lock) {
            // Bumping epoch marks any unit being decoded right now as stale, so its picture is
            // discarded and the decoder is rebuilt for the next unit.
            epoch++;
            units.clear();
            frames.clear(free::add);
            lock.notifyAll();
        }
    }

    void stop(int generation, long nowNanos) {
        // A stop for another generation changes nothing, not even the quiet timer.
        if (!started || generation != this.generation) {
            return;
        }
        // Refreshed even when already stopped, so repeated stops postpone idle release. While
        // stopped, frames and heartbeats of this generation are refused. Another generation waits
        // for ADOPT_AFTER_NANOS of quiet unless a start arrives.
        lastAcceptedNanos = nowNanos;
        if (!active) {
            return;
        }
        active = false;
        forgetPicture();
        synchronized (lock) {
            epoch++;
            units.clear();
            frames.clear(free::add);
            lock.notifyAll();
        }
    }

    void frame(int generation, long ptsMillis, boolean keyframe, byte[] data, long nowNanos) {
        if (!accepts(generation, nowNanos)) {
            return;
        }
        // Set before the empty check, so an empty unit still counts as activity for idle release
        // and adoption.
        lastAcceptedNanos = nowNanos;
        if (data.length == 0) {
            // An empty unit carries no picture.
            return;
        }
        synchronized (lock) {
            units.offer(new VideoUnitQueue.Unit(ptsMillis, keyframe, data));
            // Wake the decoder for the new unit.
            lock.notifyAll();
        }
    }

    void heartbeat(int generation, long trackMillis, boolean paused, long nowNanos) {
        if (!accepts(generation, nowNanos)) {
            return;
        }
        lastAcceptedNanos = nowNanos;
        clock.heartbeat(trackMillis, paused, nowNanos);
        synchronized (lock) {
            // The decoder re-checks what is due against the new clock.
            lock.notifyAll();
        }
    }

    /** Idle evidence without mutating playback state. */
    long quietNanos(long nowNanos) {
        // Example: 31 s since the last accepted packet exceeds
        // ClientVideoReceivers.IDLE_RELEASE_NANOS (30 s), so tick releases the receiver.
        return nowNanos - lastAcceptedNanos;
    }

    /**
     * May restart the receiver as a side effect. A never-started receiver adopts the first
     * generation it sees at once.
     */
    private boolean accepts(int generation, long nowNanos) {
        if (started && generation == this.generation) {
            return active;
        }
        // Another generation is refused while the current one was heard
        // recently; after a quiet spell it restarts the receiver.
        if (started && nowNanos - lastAcceptedNanos <= ADOPT_AFTER_NANOS) {
            return false;
        }
        start(generation, nowNanos);
        return true;
    }

    /** Drops the shown picture, so the screen shows nothing until a new frame is uploaded. */
    private void forgetPicture() {
        shown = null;
        shownPtsMillis = 0;
        presented = null;
        presentedRenderFrame = Long.MIN_VALUE;
    }

    /**
     * The current frame, uploading one when the video clock arrives at it.
     * Does its work at most once per render frame; later calls in the same
     * frame return the same result.
     */
    ClientVideoReceivers.Frame present(long renderFrame) {
        // presentedRenderFrame starts at Long.MIN_VALUE, and forgetPicture resets it, so the first
        // call after either always does the work.
        if (renderFrame != presentedRenderFrame) {
            long now = System.nanoTime();
            if (!seen(now) && RigStaging.fault("video-no-catchup")) {
                // Fault: a returning screen keeps its old picture and is not marked as returning.
                presentedRenderFrame = renderFrame;
                presented = presentNow();
                return presented;
            }
            // Must be read before lastSeenNanos is updated below; after that the screen would
            // always count as watched.
            boolean returning = !seen(now);
            if (returning) {
                // Back from unwatched: drop the old picture and show nothing
                // until a new frame comes due.
                forgetPicture();
                returnedNanos = now;
            }
            presentedRenderFrame = renderFrame;
            lastSeenNanos = now;
            if (returning) {
                // Wake a decoder that is waiting out its unwatched interval.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            presented = presentNow();
        }
        return presented;
    }

    /**
     * Whether the screen came back from unwatched less than three seconds ago
     * and has not shown a picture since.
     */
    boolean catchingUp(long nowNanos) {
        // A returnedNanos of 0 means no return is pending. Example: returned 2.9 s ago with no
        // upload since gives true. At 3.1 s it is false, even if no picture has come yet.
        return active
                && returnedNanos != 0
                && nowNanos - returnedNanos < 3_000_000_000L;
    }

    /** When the screen came back from unwatched, in nanoTime; 0 once a picture has been uploaded since. */
    private long returnedNanos;

    private long shownPtsMillis;

    /**
     * lastSeenNanos starts at Long.MIN_VALUE / 2, not Long.MIN_VALUE, so this subtraction cannot
     * overflow into a negative value that would make a never-read screen look watched.
     */
    private boolean seen(long nowNanos) {
        // The video-decode-hidden fault treats every screen as watched.
        return RigStaging.fault("video-decode-hidden")
                || nowNanos - lastSeenNanos < SEEN_WINDOW_NANOS;
    }

    private ClientVideoReceivers.Frame presentNow() {
        if (!active) {
            return null;
        }
        long now = System.nanoTime();
        // Feed the clock the position of the audio heard, then pick the picture it has reached.
        clock.heard(heardMillis(), now);
        double clockMillis = clock.millisAt(now);
        Slot slot;
        long ptsMillis;
        synchronized (lock) {
            // frameFor returns the picture to upload, or null when the shown one still holds. It
            // may hand pictures back to the pool through free::add.
            slot = frames.frameFor(clockMillis, free::add);
            ptsMillis = frames.shownPtsMillis();
            if (slot != null) {
                // Room for another picture: wake the decoder.
                lock.notifyAll();
            }
        }
        // Updated even without a new picture, so the frame returned below carries the current
        // shown time.
        shownPtsMillis = ptsMillis;
        if (slot == null) {
            if (shown != null && shown.ptsMillis() != shownPtsMillis) {
                // Same picture, retimed to the current shown position.
                shown = new ClientVideoReceivers.Frame(shown.texture(), shown.width(), shown.height(), shownPtsMillis);
            }
            return shown;
        }
        try {
            // The slot returns to the pool as soon as upload returns or throws, so upload must be
            // done with slot.pixels by then. The decode thread may overwrite them at once.
            upload(slot, ptsMillis);
        } finally {
            synchronized (lock) {
                free.add(slot);
                // The decoder may be waiting for a free slot.
                lock.notifyAll();
            }
        }
        // The listener is told of each uploaded frame.
        ClientVideoReceivers.PresentedListener listener = ClientVideoReceivers.presentedListener;
        if (listener != null) {
            try {
                listener.presented(pos, ptsMillis, System.nanoTime());
            } catch (RuntimeException e) {
                // A faulting listener must not cost the screen its uploaded
                // picture. Logged once, not per frame.
                if (!listenerFailureReported) {
                    listenerFailureReported = true;
                    LOGGER.warn("Soundstage: the presented-frame listener threw;"
                            + " later failures are not logged", e);
                }
            }
        }
        return shown;
    }

    /** The track position of the audio heard this frame; {@code NaN} when no receiver audio is playing and the picture runs on free time. */
    private double heardMillis() {
        ClientAudioReceiver audio = AudioDecoder.getReceiver(pos);
        if (audio == null) {
            return Double.NaN;
        }
        double audible = audio.audibleSequenceThisFrame();
        if (audible < 0) {
            return Double.NaN;
        }
        return audio.timeline().trackMillisAt(audible);
    }

    private void upload(Slot slot, long ptsMillis) {
        // Created on the first upload and registered under textureId; later frames reuse it.
        if (texture == null) {
            texture = new VideoTexture();
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        }
        if (RigStaging.fault("swap-rb")) {
            swapRedBlue(slot.pixels, slot.width * slot.height);
        }
        texture.upload(slot.pixels, slot.width, slot.height);
        shown = new ClientVideoReceivers.Frame(textureId, slot.width, slot.height, ptsMillis);
        returnedNanos = 0;
    }

    /** Exchanges the red and blue of every pixel in place. */
    private static void swapRedBlue(ByteBuffer rgba, int pixels) {
        // Absolute get and put leave the buffer position alone. Pixel i spans bytes 4i to 4i+3.
        // Bytes 4i and 4i+2 swap, while green and alpha stay. Only the first width × height pixels
        // of a possibly larger buffer are touched.
        for (int i = 0; i < pixels; i++) {
            int at = i * 4;
            byte red = rgba.get(at);
            rgba.put(at, rgba.get(at + 2));
            rgba.put(at + 2, red);
        }
    }

    void close() {
        synchronized (lock) {
            closed = true;
            units.clear();
            // Held pictures are dropped, not pooled, since free is emptied next. A decode thread
            // that is mid-unit still adds its slot back in its finally, then exits.
            frames.clear(slot -> {
            });
            free.clear();
            // The decoder may be waiting; it wakes, sees closed, and exits.
            lock.notifyAll();
        }
        active = false;
        forgetPicture();
        if (texture != null) {
            release(textureId, texture);
            texture = null;
        }
    }

    /**
     * Released on the render thread: at once when already there, otherwise handed to the client to
     * run there.
     */
    private static void release(Identifier id, VideoTexture texture) {
        Runnable release = () -> {
            TextureManager manager = Minecraft.getInstance().getTextureManager();
            manager.release(id);
        };
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            Minecraft.getInstance().execute(release);
        }
    }

    /**
     * Queue, pool and frame state are touched only under lock. The decode itself runs outside it,
     * so decoding never holds up the render thread.
     */
    private void decodeLoop() {
        H264FrameDecoder decoder = null;
        int decoderEpoch = 0;
        boolean reported = false;
        boolean unseen = false;
        try {
            while (true) {
                VideoUnitQueue.Unit unit;
                Slot slot;
                int unitEpoch;
                synchronized (lock) {
                    // Wait until the screen is watched, a unit is due, and there
                    // is room and a slot for its picture.
                    while (true) {
                        if (closed) {
                            return;
                        }
                        long now = System.nanoTime();
                        // Pictures the clock has already passed go back to the pool.
                        double clockMillis = clock.millisAt(now);
                        frames.discardUnreachable(clockMillis, free::add);
                        long waitMillis;
                        if (!seen(now)) {
                            // Unwatched: drop decoded pictures and keep only the
                            // queue from its latest keyframe, so decoding can
                            // resume there once the screen is read again.
                            frames.clear(free::add);
                            units.keepFromLatestKeyframe(clockMillis);
                            // The trimmed queue no longer matches the old decoder's reference
                            // pictures, so unseen forces a fresh decoder for the next unit.
                            unseen = true;
                            waitMillis = IDLE_WAIT_MILLIS; // wakes the instant the screen is read again
                        } else if (frames.size() < MAX_HELD && (!free.isEmpty() || slots < POOL_SIZE)) {
                            unit = units.next(clockMillis);
                            if (unit != null) {
                                // A free slot, else grow — allocation bounded by POOL_SIZE.
                                slot = free.pollFirst();
                                if (slot == null) {
                                    slot = new Slot();
                                    slots++;
                                }
                                // Captured under lock. A start or stop after this point changes
                                // epoch and marks this unit's picture stale.
                                unitEpoch = epoch;
                                break;
                            }
                            // Nothing due yet: wait for the next unit's due time,
                            // bounded by BUSY_WAIT_MILLIS.
                            double due = units.millisUntilDue(clockMillis);
                            if (units.isEmpty()) {
                                waitMillis = IDLE_WAIT_MILLIS;
                            } else if (Double.isInfinite(due)) {
                                waitMillis = BUSY_WAIT_MILLIS;
                            } else {
                                // Examples: due in 3.2 ms waits 4 ms, and due in 25 ms waits the
                                // 10 ms cap. Due in 0.3 ms waits 1 ms; that floor also keeps
                                // lock.wait(0) from waiting with no timeout.
                                waitMillis = Math.max(1, Math.min(BUSY_WAIT_MILLIS, (long) Math.ceil(due)));
                            }
                        } else {
                            // No room for another picture or no free slot: poll shortly.
                            waitMillis = BUSY_WAIT_MILLIS;
                        }
                        lock.wait(waitMillis);
                    }
                }
                if (decoder == null || unitEpoch != decoderEpoch || unseen) {
                    // A new stream, a flush, or a return from unwatched starts
                    // a fresh decoder and reports the next failure afresh.
                    decoder = new H264FrameDecoder(VideoDecodeWorkers.POOL);
                    decoderEpoch = unitEpoch;
                    reported = false;
                    unseen = false;
                }
                decodedUnits.incrementAndGet();
                boolean kept = false;
                try {
                    // Either failure leaves the decoder without a trustworthy
                    // reference, so both make the queue wait for a keyframe.
                    String failure = null;
                    // The header check runs first, so no slot buffer is ever sized for an
                    // oversized stream.
                    if (H264Headers.codedPixels(unit.data()) > MAX_CODED_PIXELS) {
                        failure = "its stream declares a picture larger than "
                                + MAX_CODED_PIXELS + " pixels";
                    } else if (decodeInto(decoder, unit.data(), slot)) {
                        synchronized (lock) {
                            // A unit decoded across a clear() must stay out:
                            // without this guard a stopped receiver relights by
                            // itself.
                            if (!closed && epoch == unitEpoch) {
                                kept = frames.add(unit.ptsMillis(), slot);
                            }
                        }
                    } else if (unit.keyframe()) {
                        failure = "a keyframe did not decode";
                    }
                    if (failure != null) {
                        synchronized (lock) {
                            // Only while the epoch still matches, so a unit from before a start or
                            // stop cannot make the new stream's queue wait for a keyframe.
                            if (epoch == unitEpoch) {
                                units.awaitKeyframe();
                            }
                        }
                        if (!reported) {
                            reported = true;
                            // Reported once per stream.
                            LOGGER.warn("Soundstage: video for receiver {} is not being shown: {}."
                                            + " Later failures in this stream are not logged.",
                                    pos.toShortString(), failure);
                        }
                    }
                } finally {
                    if (!kept) {
                        // Undecodable, decoded after a clear(), or dropped by add():
                        // return the slot so the pool cannot leak.
                        synchronized (lock) {
                            free.add(slot);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted: exit quietly.
        } catch (Throwable t) {
            // The screens hold their last picture from here on.
            LOGGER.error("Soundstage: the video decoder for receiver {} stopped;"
                    + " its screens hold their last picture until the receiver is released", pos.toShortString(), t);
        }
    }

    /** Decodes one unit and, when it completes a picture, writes RGBA into the slot. */
    private static boolean decodeInto(H264FrameDecoder decoder, byte[] data, Slot slot) {
        H264FrameDecoder.Picture picture = decoder.decode(data);
        if (picture == null) {
            // No complete picture from this unit.
            return false;
        }
        int width = picture.width();
        int height = picture.height();
        if (width <= 0 || height <= 0 || (long) width * height > MAX_CODED_PIXELS) {
            // Empty or oversized picture.
            return false;
        }
        try {
            slot.fit(width, height);
            picture.toRgba(slot.pixels, VideoDecodeWorkers.POOL);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Decoded pixels and their geometry; the buffer is reused while it is large enough. */
    private static final class Slot {
        ByteBuffer pixels;
        int width;
        int height;

        void fit(int width, int height) {
            // Cannot overflow int: at MAX_CODED_PIXELS, 4,456,448 × 4 = 17,825,792 bytes. The
            // buffer only grows, so its capacity can exceed width × height × 4.
            int bytes = width * height * 4;
            if (pixels == null || pixels.capacity() < bytes) {
                pixels = ByteBuffer.allocateDirect(bytes);
            }
            this.width = width;
            this.height = height;
        }
    }
}
