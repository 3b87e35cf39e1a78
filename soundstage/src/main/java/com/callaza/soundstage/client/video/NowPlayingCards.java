package com.callaza.soundstage.client.video;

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

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * The now-playing card a video receiver shows when there is no picture: title, author, artwork,
 * a spectrum and the playback position, rasterised on a single daemon painter thread and
 * uploaded as a texture when a receiver's screen asks for its frame.
 */
public final class NowPlayingCards
{
    /** How long a track that expects a picture is given before the card may appear. */
    public static final long PICTURE_GRACE_NANOS = 3_000_000_000L;

    /** A card releases its texture when nothing has asked it for a frame for this long. */
    static final long IDLE_RELEASE_NANOS = 10_000_000_000L;

    /** Upper bound on how often a card is repainted. */
    static final int MAX_PAINTS_PER_SECOND = 30;

    /** With no audio packet for this long, the card shows as paused. */
    static final long PAUSED_AFTER_NANOS = 500_000_000L;

    /** The spectrum's heights when there is no audio to measure. */
    private static final double[] REST = new double[48];

    // Keyed by receiver and the screen's shape: the same receiver on screens of different
    // shapes needs cards of different shapes.
    private static final Map<Key, Card> CARDS = new HashMap<>();

    /**
     * Only ever incremented, so every card gets its own texture identifier and none is reused
     * after a release.
     */
    private static int nextId;
    /**
     * Cached once loaded; it is read and written only by font(), which runs only on the painter
     * thread.
     */
    private static Font font;

    private NowPlayingCards() {}

    /** The identity of a card: its receiver and its aspect ratio in thousandths. */
    private record Key(BlockPos receiver, int aspectMilli)
    {
    }
    /**
     * A single thread, so at most one card paints at a time and a card's painter object is only
     * touched from here. As a daemon, it never keeps the JVM alive.
     */
    private static final ExecutorService PAINTER = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "Soundstage-NowPlaying");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The card's frame for this screen, or {@code null} when there is nothing to show yet: no
     * track info, a picture still within its grace window, video catching up, or no frame
     * uploaded so far.
     */
    @Nullable
    public static ClientVideoReceivers.Frame frame(BlockPos receiverPos, int displayWidthCells, int displayHeightCells)
    {
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        if (info == null)
        {
            return null;
        }
        long now = System.nanoTime();
        double aspect = NowPlayingCardPainter.cardAspect(displayWidthCells, displayHeightCells);
        // The aspect is rounded to thousandths for the key, so a 16:9 screen files under 1778 and
        // screens that differ only in floating-point noise share a card.
        Card card = CARDS.computeIfAbsent(new Key(receiverPos, (int) Math.round(aspect * 1000)), key -> new Card(aspect));
        card.lastAskedNanos = now;
        // A new generation restarts the grace window from this card's first sight of it and forces
        // the title, author and artwork to be set again.
        if (card.generation != info.generation())
        {
            card.generation = info.generation();
            card.infoSeenNanos = now;
            card.artworkApplied = false;
            card.artwork = null;
            card.trackDirty = true;
        }
        // A track with a picture gets the grace window before the card takes over.
        if (info.pictureExpected() && now - card.infoSeenNanos < PICTURE_GRACE_NANOS)
        {
            return null;
        }
        // While the receiver's video is catching up, the card stays hidden.
        if (ClientVideoReceivers.catchingUp(receiverPos))
        {
            return null;
        }
        // One paint per render frame, whichever screen asks first: sixteen screens showing one
        // track must not rasterise sixteen times what they show once.
        long frame = ClientAudioReceiver.renderFrame();
        if (card.frameDone != frame)
        {
            card.frameDone = frame;
            // Every screen showing this card asks, at its own size: paint at the largest, so
            // the small ones are down-scaled rather than the big ones blurred.
            int tallest = Math.max(card.tallestAsking, displayHeightCells);
            card.tallestAsking = 0;
            card.update(receiverPos, info, tallest, now);
        }
        card.tallestAsking = Math.max(card.tallestAsking, displayHeightCells);
        // Between a resize and the arrival of the first frame at the new size, this returns null
        // rather than a wrongly sized texture.
        return card.uploaded ? new ClientVideoReceivers.Frame(card.textureId, card.width, card.height, Long.MIN_VALUE) : null;
    }

    /** Releases cards nothing has asked for a frame within {@link #IDLE_RELEASE_NANOS}. */
    public static void tick()
    {
        if (CARDS.isEmpty())
        {
            return;
        }
        long now = System.nanoTime();
        // Removing through the values iterator removes the whole map entry, key included.
        Iterator<Card> it = CARDS.values().iterator();
        while (it.hasNext())
        {
            Card card = it.next();
            if (now - card.lastAskedNanos > IDLE_RELEASE_NANOS)
            {
                card.release();
                it.remove();
            }
        }
    }

    /** Releases and forgets every card. */
    public static void clear()
    {
        for (Card card : CARDS.values())
        {
            card.release();
        }
        CARDS.clear();
    }

    /**
     * The font read from the mod's own bundled resource, falling back to the platform's
     * sans-serif when it does not load.
     */
    private static Font font()
    {
        if (font != null)
        {
            return font;
        }
        try
        {
            Optional<Resource> resource = Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath("soundstage", "font/noto_sans_medium.ttf"));
            if (resource.isPresent())
            {
                try (InputStream in = resource.get().open())
                {
                    font = Font.createFont(Font.TRUETYPE_FONT, in);
                }
            }
        }
        catch (Exception e)
        {
            LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: the now-playing card's font did not load ({}); using the platform's", e.toString());
        }
        if (font == null)
        {
            font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        }
        return font;
    }

    private static final class Card
    {
        /**
         * Assigned when the card is constructed, which happens on the thread calling frame().
         */
        final Identifier textureId = Identifier.fromNamespaceAndPath("soundstage", "now_playing/" + nextId++);
        final double aspect;
        VideoTexture texture;
        int width;
        int height;
        boolean uploaded;
        // The tallest screen that asked this frame.
        int tallestAsking;

        // The generation of the track info currently described.
        int generation = Integer.MIN_VALUE;
        /**
         * When this card first saw the current generation; the grace window is measured from here.
         */
        long infoSeenNanos;
        long lastAskedNanos;
        long lastPaintNanos;
        long lastSampleNanos;
        /**
         * Starts at -1, so the first frame() call always paints.
         */
        long frameDone = -1; // the render frame this card last painted for

        boolean trackDirty;
        boolean artworkApplied;
        @Nullable BufferedImage artwork;

        // Spectrum state.
        final SpectrumBands.Leveller leveller = new SpectrumBands.Leveller(48);
        final SpectrumBands.Smoother smoother = new SpectrumBands.Smoother(48);
        /**
         * Holds 2048 samples at 48 kHz, about 43 ms; the newest sample is at the end.
         */
        final float[] mono = new float[2048];

        NowPlayingCardPainter painter;
        /**
         * True while a paint is queued or running, so a card never has two paints in flight.
         */
        final AtomicBoolean painting = new AtomicBoolean();
        /**
         * ready passes a finished frame from the painter to update(); spare passes an uploaded
         * buffer back for reuse. Both are swapped atomically, so each buffer has exactly one
         * owner.
         */
        final AtomicReference<ByteBuffer> ready = new AtomicReference<>();
        final AtomicReference<ByteBuffer> spare = new AtomicReference<>();
        /**
         * Volatile so that a paint finishing on the painter thread sees a release() made on the
         * calling thread.
         */
        volatile boolean released;

        Card(double aspect)
        {
            this.aspect = aspect;
        }

        /** Adopts the painter's finished frame, then — once the paint interval has passed and
         *  the painter is free — hands it the next state. */
        void update(BlockPos receiverPos, ClientDisplayInfo.Info info, int displayHeightCells, long now)
        {
            // Takes ownership of the frame. If the painter finishes another one meanwhile, it
            // lands in ready for the next update().
            ByteBuffer painted = ready.getAndSet(null);
            if (painted != null)
            {
                if (this.texture == null)
                {
                    this.texture = VideoTexture.create();
                    Minecraft.getInstance().getTextureManager().register(this.textureId, this.texture);
                }
                // A frame painted before a resize is not uploaded, but it is still recycled below;
                // the painter frees it when its capacity no longer matches.
                if (painted.capacity() == this.width * this.height * 4)
                {
                    this.texture.upload(painted, this.width, this.height);
                    this.uploaded = true;
                }
                ByteBuffer old = this.spare.getAndSet(painted);
                // If a spare was still unclaimed, the older buffer has no other owner and is freed
                // here.
                if (old != null && old != painted)
                {
                    MemoryUtil.memFree(old);
                }
            }

            // Until both the image and its bounds are cached, artworkApplied stays false and the
            // lookup is retried on each update.
            if (!this.artworkApplied && info.artworkUrl() != null && SoundstageAppearance.trackChangeToastArtwork())
            {
                BufferedImage image = ArtworkCache.copyImage(info.artworkUrl());
                ArtworkCache.Art art = ArtworkCache.get(info.artworkUrl());
                if (image != null && art != null)
                {
                    Artwork.Bounds inside = art.content();
                    // Crops to the art's content bounds, leaving out whatever lies around them.
                    this.artwork = image.getSubimage(inside.x(), inside.y(), inside.width(), inside.height());
                    this.artworkApplied = true;
                    this.trackDirty = true;
                }
            }

            // Zero on the first sample, so the leveller and smoother do not advance on their first
            // call.
            double dt = this.lastSampleNanos == 0 ? 0 : (now - this.lastSampleNanos) / 1.0e9;
            this.lastSampleNanos = now;

            // The bars and the position follow what the listener hears; without audio the
            // bars settle to rest and the card shows as paused.
            double[] heights = REST;
            long position = 0;
            boolean paused = true;
            ClientAudioReceiver audio = AudioDecoder.getReceiver(receiverPos);
            if (audio != null)
            {
                paused = now - audio.lastPacketNanos > PAUSED_AFTER_NANOS;
                double audible = audio.audibleSequenceThisFrame();
                // A negative value means nothing is audible this frame; the position then stays 0.
                if (audible >= 0)
                {
                    double millis = audio.timeline().trackMillisAt(audible);
                    if (!Double.isNaN(millis))
                    {
                        position = (long) millis;
                    }
                    // The bars only move while packets arrive and the heard samples are all
                    // still in the ring.
                    if (!paused && heardSamples(audio, (long) Math.floor(audible)))
                    {
                        heights = this.leveller.heights(SpectrumBands.bandsDb(this.mono, 48000, 48), dt);
                    }
                }
            }
            this.smoother.update(heights, dt);

            // Paint height follows the tallest asking screen, 360 to 1080 rows and even; the
            // width follows the card's aspect.
            int wantHeight = Math.max(360, Math.min(1080, displayHeightCells * 180)) & ~1;
            // With a 16:9 aspect and 540 rows, the width is 960.
            int wantWidth = (int) Math.round(wantHeight * this.aspect) & ~1;
            // The interval is 1e9 / 30, about 33.3 ms. The bars have already been smoothed above,
            // so skipping a paint loses no spectrum time.
            if (now - this.lastPaintNanos < 1_000_000_000L / MAX_PAINTS_PER_SECOND)
            {
                return;
            }
            if (!this.painting.compareAndSet(false, true))
            {
                return;
            }
            // Set only once a paint is actually queued, so a busy painter does not push back the
            // next attempt.
            this.lastPaintNanos = now;

            boolean resize = wantHeight != this.height || wantWidth != this.width;
            if (resize)
            {
                this.height = wantHeight;
                this.width = wantWidth;
                this.uploaded = false; // the shown frame is the wrong size until the next lands
            }
            int w = this.width, h = this.height;
            // A resize also builds a new painter on the painter thread, which needs the track set
            // again.
            boolean newTrack = this.trackDirty || resize;
            this.trackDirty = false;

            // Everything the paint needs is copied into locals here, so the painter thread never
            // reads fields that this thread goes on changing.
            String title = info.title();
            String author = info.author();
            BufferedImage art = this.artwork;
            double[] bars = this.smoother.heights().clone();
            long duration = info.durationMillis();
            boolean stream = info.stream();
            boolean isPaused = paused;
            long pos = position;
            PAINTER.execute(() ->
            {
                try
                {
                    if (this.painter == null || this.painter.width() != w || this.painter.height() != h)
                    {
                        this.painter = new NowPlayingCardPainter(w, h, font());
                        this.painter.setTrack(title, author, art);
                    }
                    else if (newTrack)
                    {
                        this.painter.setTrack(title, author, art);
                    }
                    int[] argb = this.painter.paint(bars, pos, duration, stream, isPaused);
                    ByteBuffer out = this.spare.getAndSet(null);
                    // A spare of the wrong size, left over from before a resize, is freed and
                    // replaced.
                    if (out == null || out.capacity() != w * h * 4)
                    {
                        if (out != null)
                        {
                            MemoryUtil.memFree(out);
                        }
                        out = MemoryUtil.memAlloc(w * h * 4).order(ByteOrder.nativeOrder());
                    }
                    out.clear();
                    for (int p : argb)
                    {
                        // Converts ARGB ints to RGBA bytes. For example, 0x80FF2010 becomes FF 20
                        // 10 80.
                        out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
                    }
                    out.flip();
                    // An earlier frame that update() never collected is replaced and freed.
                    ByteBuffer previous = this.ready.getAndSet(out);
                    if (previous != null)
                    {
                        MemoryUtil.memFree(previous);
                    }
                    // A paint running when the receiver left lands its frame after release()
                    // drained the mailboxes: memory nobody can reach, forever.
                    if (this.released)
                    {
                        ByteBuffer orphan = this.ready.getAndSet(null);
                        if (orphan != null)
                        {
                            MemoryUtil.memFree(orphan);
                        }
                        ByteBuffer orphanSpare = this.spare.getAndSet(null);
                        if (orphanSpare != null)
                        {
                            MemoryUtil.memFree(orphanSpare);
                        }
                    }
                }
                catch (RuntimeException e)
                {
                    LoggerFactory.getLogger("Soundstage")
                            .warn("Soundstage: a now-playing card failed to paint", e);
                }
                finally
                {
                    // Cleared even after a failed paint, so the card can try again on a later
                    // update.
                    this.painting.set(false);
                }
            });
        }

        /** Fills {@code mono} with the newest samples of the heard sequence and up to three
         *  before it, folded to mono; false when a packet is missing or they fall short. */
        private boolean heardSamples(ClientAudioReceiver audio, long sequence)
        {
            int filled = 0;
            // Walks back at most four packets, from sequence down to sequence - 3. It stops as
            // soon as mono is full.
            for (long seq = sequence; filled < this.mono.length && seq > sequence - 4L; seq--)
            {
                byte[] pcm = audio.ring.get(seq);
                if (pcm == null)
                {
                    return false;
                }
                // Each packet holds 16-bit little-endian stereo, interleaved left then right.
                ShortBuffer stereo = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                for (int i = stereo.remaining() / 2 - 1; i >= 0 && filled < this.mono.length; i--, filled++)
                {
                    float left = stereo.get(i * 2) / 32768f;
                    float right = stereo.get(i * 2 + 1) / 32768f;
                    // Fills mono from the end backwards, so the newest sample is last. Dividing by
                    // 32768 keeps each value within -1 to just under 1.
                    this.mono[this.mono.length - 1 - filled] = (left + right) * 0.5f;
                }
            }
            return filled == this.mono.length;
        }

        void release()
        {
            // Set first, so a paint that finishes after the mailboxes below are drained frees its
            // own buffers.
            this.released = true;
            if (this.texture != null)
            {
                Minecraft.getInstance().getTextureManager().release(this.textureId);
                this.texture = null;
            }
            this.uploaded = false;
            ByteBuffer r = this.ready.getAndSet(null);
            if (r != null)
            {
                MemoryUtil.memFree(r);
            }
            ByteBuffer s = this.spare.getAndSet(null);
            if (s != null)
            {
                MemoryUtil.memFree(s);
            }
        }
    }
}
