package com.callaza.soundstage.client.video;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.SpectrumBands;
import com.callaza.soundstage.core.video.NowPlayingCardPainter;

import dev.calbevel.armalib.core.ui.Artwork;
import dev.calbevel.armalib.ui.ArtworkCache;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Paints and feeds the now-playing cards: album art, title and author, the
 * progress time, and a bar spectrum moving with the current track.
 *
 * <p>Each card is keyed by its receiver and its aspect, so a receiver stretched
 * {@code 8x1} shows a wide card and one stretched {@code 1x8} a tall one.
 *
 * <p>Cards are repainted on a single background thread, at most
 * {@link #MAX_PAINTS_PER_SECOND} times a second, and the finished paintings are
 * uploaded on the render thread.
 */
public final class NowPlayingCards {
    /**
     * Grace period after new display info during which a display that expects a
     * picture shows nothing instead of the card.
     */
    public static final long PICTURE_GRACE_NANOS = 3_000_000_000L;

    /** How long a card runs on with nobody asking before its texture is freed. */
    static final long IDLE_RELEASE_NANOS = 10_000_000_000L;

    /** The most card paints dispatched per second. */
    static final int MAX_PAINTS_PER_SECOND = 30;

    /**
     * A gap in packets longer than this is read as the stream paused: the bars
     * fall to rest and the card shows the paused state.
     */
    static final long PAUSED_AFTER_NANOS = 500_000_000L;

    /**
     * All-zero target heights for the 48 bands, used whenever there is no audio, the stream is
     * paused, or the ring has a gap, so the smoother eases the bars down to rest.
     */
    private static final double[] REST = new double[48];

    /**
     * Only frame, framesShown, tick and clear touch this map, and the paint tasks never do, so it
     * has no lock as long as those four run on one thread.
     */
    private static final Map<Key, Card> CARDS = new HashMap<>();
    /**
     * One thread paints every card in turn, so a slow paint delays all cards. It is a daemon
     * thread, so it never holds the process open.
     */
    private static final ExecutorService PAINTER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Soundstage-NowPlaying");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Each new card takes the next number for its texture id, so a card made again after release
     * gets a fresh id.
     */
    private static int nextId;
    /**
     * Loaded lazily by font(), which only the paint tasks call, so it is only read and written on
     * the painter thread.
     */
    private static java.awt.Font font;

    private NowPlayingCards() {}

    /**
     * The card frame for a receiver's display at the given aspect, or null where there is nothing to show:
     * no display info, a picture still expected within the grace, or the receiver catching up.
     */
    @Nullable
    public static ClientVideoReceivers.Frame frame(class_2338 receiverPos, int displayWidthCells, int displayHeightCells) {
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        if (info == null) return null;
        if (RigStaging.fault("no-card")) return null;
        long now = System.nanoTime();
        double aspect = NowPlayingCardPainter.cardAspect(displayWidthCells, displayHeightCells);
        // Aspects are keyed in thousandths so that nearly equal floating values share a card: 16/9
        // = 1.7777… becomes 1778.
        Card card = CARDS.computeIfAbsent(new Key(receiverPos, (int) Math.round(aspect * 1000)),
            key -> new Card(aspect));
        // Stamped before any early return, so a card held back by the grace or by catching up is
        // still not freed by tick.
        card.lastAskedNanos = now;
        // New display info: restart the grace and re-apply the artwork.
        if (card.generation != info.generation()) {
            card.generation = info.generation();
            card.infoSeenNanos = now;
            card.artworkApplied = false;
            card.artwork = null;
            card.trackDirty = true;
        }
        // For example, a display that expects a picture shows nothing for 3 s after its info
        // changes.
        if (info.pictureExpected() && now - card.infoSeenNanos < PICTURE_GRACE_NANOS) return null;
        // A receiver catching up on video shows no card.
        if (ClientVideoReceivers.catchingUp(receiverPos)) return null;
        // Refresh at most once per client frame, however many displays ask.
        long frame = ClientAudioReceiver.renderFrame();
        // Several displays can share one card. Only the first ask in a client frame updates it,
        // and the later asks only raise tallestAsking.
        if (card.frameDone != frame) {
            card.frameDone = frame;
            // The size uses the tallest display that asked since the last update, so a tall
            // display asking after a short one still sets the height the next frame.
            int tallest = Math.max(card.tallestAsking, displayHeightCells);
            card.tallestAsking = 0;
            card.update(receiverPos, info, tallest, now);
            // Counts client frames with an uploaded texture, not the displays showing it.
            if (card.uploaded) card.framesShown++;
        }
        card.tallestAsking = Math.max(card.tallestAsking, displayHeightCells);
        return card.uploaded
            ? new ClientVideoReceivers.Frame(card.textureId, card.width, card.height, Long.MIN_VALUE)
            : null;
    }

    /** Frames shown for a receiver, summed across its aspect cards. */
    public static long framesShown(class_2338 receiverPos) {
        long shown = 0;
        for (Map.Entry<Key, Card> entry : CARDS.entrySet()) {
            if (entry.getKey().receiver().equals(receiverPos)) shown += entry.getValue().framesShown;
        }
        return shown;
    }

    /** Frees the textures of cards going unasked, so silent receivers do not pin memory. */
    public static void tick() {
        // A card unasked for over 10 s is released and dropped. A paint still running for it frees
        // its own output once it sees released.
        if (CARDS.isEmpty()) return;
        long now = System.nanoTime();
        Iterator<Card> it = CARDS.values().iterator();
        while (it.hasNext()) {
            Card card = it.next();
            if (now - card.lastAskedNanos > IDLE_RELEASE_NANOS) {
                card.release();
                it.remove();
            }
        }
    }

    public static void clear() {
        for (Card card : CARDS.values()) card.release();
        CARDS.clear();
    }

    /**
     * Falls back to the platform sans-serif if the bundled font is absent or fails. The fallback
     * is cached too, so loading is never retried.
     */
    private static java.awt.Font font() {
        if (font != null) return font;
        try {
            Optional<class_3298> resource = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655("soundstage", "font/noto_sans_medium.ttf"));
            if (resource.isPresent()) {
                try (InputStream in = resource.get().method_14482()) {
                    font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in);
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("Soundstage")
                .warn("Soundstage: the now-playing card's font did not load ({}); using the platform's", e.toString());
        }
        // Fall back to the platform's sans-serif font.
        if (font == null) font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);
        return font;
    }

    /**
     * Cards are equal by receiver position and aspect in thousandths.
     */
    private record Key(class_2338 receiver, int aspectMilli) {}

    private static final class Card {
        final class_2960 textureId = class_2960.method_60655("soundstage", "now_playing/" + nextId++);
        final double aspect;
        VideoTexture texture;
        int width;
        int height;
        boolean uploaded;
        long framesShown;
        int tallestAsking;
        /**
         * Starts at Integer.MIN_VALUE so the first ask is treated as new display info.
         */
        int generation = Integer.MIN_VALUE;
        long infoSeenNanos;
        long lastAskedNanos;
        long lastPaintNanos;
        long lastSampleNanos;
        /**
         * Starts at -1 so the first ask updates the card.
         */
        long frameDone = -1;

        // Track state and spectrum sampling for the next paint.
        boolean trackDirty;
        boolean artworkApplied;
        BufferedImage artwork;
        final SpectrumBands.Leveller leveller = new SpectrumBands.Leveller(48);
        final SpectrumBands.Smoother smoother = new SpectrumBands.Smoother(48);
        /**
         * The newest 2048 mono samples, newest last. heardSamples fills it and the spectrum reads
         * it.
         */
        final float[] mono = new float[2048];

        // The painter and the buffers passed between the paint thread and the render thread:
        // a finished painting waits in ready, and an uploaded one is kept as the spare.
        NowPlayingCardPainter painter;
        /**
         * True while a paint task for this card is queued or running, so at most one is in flight.
         */
        final AtomicBoolean painting = new AtomicBoolean();
        final AtomicReference<ByteBuffer> ready = new AtomicReference<>();
        final AtomicReference<ByteBuffer> spare = new AtomicReference<>();
        /**
         * Volatile because the painter thread reads it after release runs on the other thread.
         */
        volatile boolean released;

        Card(double aspect) {
            this.aspect = aspect;
        }

        /**
         * Uploads a finished painting, samples the spectrum and position, and
         * dispatches the next paint when the rate allows.
         */
        void update(class_2338 receiverPos, ClientDisplayInfo.Info info, int displayHeightCells, long now) {
            // Taking the buffer out of ready hands it to this thread. The paint thread no longer
            // holds it.
            ByteBuffer painted = ready.getAndSet(null);
            if (painted != null) {
                if (texture == null) {
                    texture = new VideoTexture();
                    class_310.method_1551().method_1531().method_4616(textureId, texture);
                }
                // A painting made before a resize has the old size. It is not uploaded, but it is
                // still kept as the spare. For example, 640×360 needs 921,600 bytes.
                if (painted.capacity() == width * height * 4) {
                    texture.upload(painted, width, height);
                    uploaded = true;
                }
                // Keep the buffer as the spare for the next paint.
                ByteBuffer old = spare.getAndSet(painted);
                // The identity check keeps the spare that is just stored from being freed.
                if (old != null && old != painted) MemoryUtil.memFree(old);
            }
            // The artwork may load after the track: apply it once it is cached.
            if (!artworkApplied && info.artworkUrl() != null
                && SoundstageAppearance.trackChangeToastArtwork()) {
                BufferedImage image = ArtworkCache.copyImage(info.artworkUrl());
                ArtworkCache.Art art = ArtworkCache.get(info.artworkUrl());
                if (image != null && art != null) {
                    Artwork.Bounds inside = art.content();
                    artwork = image.getSubimage(inside.x(), inside.y(), inside.width(), inside.height());
                    artworkApplied = true;
                    trackDirty = true;
                }
            }
            // The first sample has dt 0, so the leveller and smoother do not jump.
            double dt = lastSampleNanos == 0 ? 0 : (now - lastSampleNanos) / 1e9;
            lastSampleNanos = now;
            double[] heights = REST;
            long position = 0;
            boolean paused = true;
            ClientAudioReceiver audio = AudioDecoder.getReceiver(receiverPos);
            if (audio != null) {
                // No packet for over 0.5 s counts as paused.
                paused = now - audio.lastPacketNanos > PAUSED_AFTER_NANOS;
                double audible = audio.audibleSequenceThisFrame();
                // A negative sequence means nothing is audible. The position stays 0 and the bars
                // stay at rest.
                if (audible >= 0) {
                    double millis = audio.timeline().trackMillisAt(audible);
                    if (!Double.isNaN(millis)) position = (long) millis;
                    // While paused the bars fall back to rest.
                    if (!paused && heardSamples(audio, (long) Math.floor(audible))) {
                        // Bands are computed from the mono samples at 48000 Hz into the same 48
                        // bands as the smoother.
                        heights = leveller.heights(SpectrumBands.bandsDb(mono, 48000, 48), dt);
                    }
                }
            }
            // The smoother is fed even at rest, so the bars fall gradually instead of snapping to
            // zero.
            smoother.update(heights, dt);

            // A paint is dispatched only when the previous one has finished and the rate
            // allows another, so the render thread never waits on the drawing.
            int wantHeight = Math.max(360, Math.min(1080, displayHeightCells * 180)) & ~1;
            int wantWidth = (int) Math.round(wantHeight * aspect) & ~1;
            // The minimum gap is 1e9 / 30 = 33,333,333 ns between paints.
            if (now - lastPaintNanos < 1_000_000_000L / MAX_PAINTS_PER_SECOND) return;
            // If a paint is still running, this is skipped without stamping lastPaintNanos, so the
            // next frame tries again.
            if (!painting.compareAndSet(false, true)) return;
            lastPaintNanos = now;
            // A new size forces a repaint of the track at that size.
            boolean resize = wantHeight != height || wantWidth != width;
            // The card shows nothing until a painting at the new size is uploaded.
            if (resize) {
                height = wantHeight;
                width = wantWidth;
                uploaded = false;
            }
            // Values are copied to locals for the task. The bars are cloned because the smoother
            // keeps changing while the paint runs.
            int w = width;
            int h = height;
            boolean newTrack = trackDirty || resize;
            trackDirty = false;
            String title = info.title();
            String author = info.author();
            BufferedImage art = artwork;
            double[] bars = smoother.heights().clone();
            long duration = info.durationMillis();
            boolean stream = info.stream();
            boolean isPaused = paused;
            long pos = position;
            PAINTER.execute(() -> {
                try {
                    // A new painter, made when the size changes, always gets the track. A reused
                    // one gets it only when the track changed.
                    if (painter == null || painter.width() != w || painter.height() != h) {
                        painter = new NowPlayingCardPainter(w, h, font());
                        painter.setTrack(title, author, art);
                    } else if (newTrack) {
                        painter.setTrack(title, author, art);
                    }
                    int[] argb = painter.paint(bars, pos, duration, stream, isPaused);

                    // The spare is reused only if it matches this size. Otherwise it is freed, and
                    // the new buffer is off-heap and must be freed with memFree.
                    ByteBuffer out = spare.getAndSet(null);
                    if (out == null || out.capacity() != w * h * 4) {
                        if (out != null) MemoryUtil.memFree(out);
                        out = MemoryUtil.memAlloc(w * h * 4).order(ByteOrder.nativeOrder());
                    }
                    out.clear();
                    for (int p : argb) {
                        // Each ARGB int is written as R, G, B, A bytes: 0x80FF0000 becomes FF 00
                        // 00 80.
                        out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
                    }
                    // After the flip, the upload reads from position 0 to the last pixel.
                    out.flip();
                    // An earlier paint the render thread has not taken yet is dropped.
                    ByteBuffer previous = ready.getAndSet(out);
                    if (previous != null) MemoryUtil.memFree(previous);
                    // Released mid-paint: reclaim what is parked instead of leaking it in a card
                    // that will never paint again.
                    if (released) {
                        ByteBuffer orphan = ready.getAndSet(null);
                        if (orphan != null) MemoryUtil.memFree(orphan);
                        ByteBuffer orphanSpare = spare.getAndSet(null);
                        if (orphanSpare != null) MemoryUtil.memFree(orphanSpare);
                    }
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("Soundstage").warn("Soundstage: a now-playing card failed to paint", e);
                } finally {
                    // Cleared even after a failed paint, so the card keeps painting.
                    painting.set(false);
                }
            });
        }

        /**
         * Fills the mono buffer with the last samples ending at the given sequence;
         * false while the ring still holds a gap there.
         */
        private boolean heardSamples(ClientAudioReceiver audio, long sequence) {
            // Walks back over at most 4 packets, newest first, and fills mono from its end so that
            // the newest sample is last. Packets are interleaved 16-bit little-endian stereo, and
            // the two channels are averaged.
            int filled = 0;
            for (long seq = sequence; filled < mono.length && seq > sequence - 4; seq--) {
                byte[] pcm = audio.ring.get(seq);
                if (pcm == null) return false;
                ShortBuffer stereo = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                for (int i = stereo.remaining() / 2 - 1; i >= 0 && filled < mono.length; i--, filled++) {
                    float left = stereo.get(i * 2) / 32768f;
                    float right = stereo.get(i * 2 + 1) / 32768f;
                    mono[mono.length - 1 - filled] = (left + right) * 0.5f;
                }
            }
            // Also false if 4 packets hold fewer than 2048 frames.
            return filled == mono.length;
        }

        void release() {
            // Set first, so a paint in flight frees whatever it parks afterwards.
            released = true;
            if (texture != null) {
                class_310.method_1551().method_1531().method_4615(textureId);
                texture = null;
            }
            uploaded = false;
            ByteBuffer r = ready.getAndSet(null);
            if (r != null) MemoryUtil.memFree(r);
            ByteBuffer s = spare.getAndSet(null);
            if (s != null) MemoryUtil.memFree(s);
        }
    }
}
