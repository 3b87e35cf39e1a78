package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.core.ui.Artwork;
import dev.calbevel.armalib.core.ui.PublicAddress;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Fetches, decodes and caches small artwork images (album covers, icons)
 * for player UIs, handing out GPU textures for immediate-mode drawing.
 *
 * <p>{@link #get} simply answers "here is the texture for this URL" and lets
 * the caller decide how, and into what bounds, to draw it; this class does not
 * encode any particular layout or sizing policy.
 *
 * <h2>Threading</h2>
 * Every public method touches the GPU-backed texture manager and so must run
 * on the render/client thread. Downloading happens on a small shared
 * background pool so a slow image host can never stall rendering; the
 * finished {@link NativeImage} is then handed back to the render thread to
 * become a texture.
 *
 * <h2>Lifetime</h2>
 * An LRU cap bounds how many textures are held; evicted ones are released
 * right away. {@link #clear} releases every texture still held.
 */
public final class ArtworkCache {
    /** Images held at once; the least-recently-used is released past this. */
    public static final int MAX_ENTRIES = 16;

    /** Artwork is small; anything larger is not an image we want to hold. */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Refuse any image with a frame larger than this on either axis. The 4 MiB
     * byte cap bounds the compressed download, not what a decoder allocates --
     * a tiny PNG can declare a huge frame. So image dimensions are checked
     * before any frame is allocated.
     */
    private static final int MAX_DIMENSION = 4096;
    private static final int TIMEOUT_MILLIS = 10_000;
    /** Redirect hops followed by hand. */
    private static final int MAX_REDIRECTS = 3;

    private static final ExecutorService FETCHERS =
            Executors.newFixedThreadPool(2, DaemonThreads.factory("ArmaLib-Artwork"));

    /** URL to texture; {@code accessOrder} turns it into an LRU. Render thread only. */
    private static final LinkedHashMap<String, Art> CACHE = new LinkedHashMap<>(MAX_ENTRIES, 0.75f, true);
    /** URLs with a download in progress, so the same image is not requested twice. */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * URLs whose last fetch failed. Without it a broken URL would re-download
     * every time the caller repaints.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * A cached image and where its art sits inside the frame.
     *
     * <p>{@code content} is {@link Artwork#contentBounds} for the image,
     * computed once when it is stored.
     */
    public record Art(Identifier id, int width, int height, Artwork.Bounds content) {}

    private ArtworkCache() {}

    /**
     * The art for {@code url}, kicking off an async download if it is not cached.
     *
     * <p>Returns {@code null} until the image has been fetched and uploaded --
     * callers draw their placeholder until then. A URL that has failed is not
     * re-requested until {@link #clear} runs or it is {@link #put} directly.
     *
     * <p>Render thread.
     */
    public static Art get(String url) {
        // Blank URLs never reach the cache or the network, and a failed URL stays null with no new
        // request until clear or put removes it from FAILED.
        if (url == null || url.isBlank() || FAILED.contains(url)) {
            return null;
        }
        Art art = CACHE.get(url);
        if (art != null) {
            return art;
        }
        // Safe to reach every frame: request starts at most one download per URL while one is in
        // flight.
        request(url);
        return null;
    }

    /**
     * Cache an already-decoded image under {@code key}, skipping the download.
     *
     * <p>{@code image} is handed over: this class owns freeing it, same as it
     * owns every downloaded one.
     *
     * <p>Render thread.
     */
    public static void put(String key, NativeImage image) {
        // Read the size once; both the ARGB copy and the bounds use this frame.
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = toArgb(image, w, h);
        // Must run before store: get checks FAILED ahead of CACHE, so a stale failure would hide
        // the entry just put.
        FAILED.remove(key);
        store(key, image, Artwork.contentBounds(argb, w, h));
    }

    /**
     * The decoded pixels of {@code key} as a {@link BufferedImage}, or {@code
     * null} when the image is not cached or could not be read back.
     *
     * <p>Read straight from the registered texture, so the pixels are exactly
     * what is on screen. Copies the full frame, transparency included.
     *
     * <p>Render thread. The returned image is a fresh copy held by the caller,
     * so evicting the texture afterwards does not pull it out from under them.
     */
    public static BufferedImage copyImage(String key) {
        // Going through get refreshes the entry's LRU position, and for an uncached key it also
        // starts a download.
        if (get(key) == null) {
            return null;
        }
        Art art = CACHE.get(key);
        if (art == null) {
            return null;
        }
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(art.id());
        if (!(texture instanceof DynamicTexture dynamic)) {
            return null;
        }
        NativeImage pixels = dynamic.getPixels();
        if (pixels == null) {
            return null; // already released -- nothing left to read
        }
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        int[] argb = toArgb(pixels, w, h);
        BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        copy.setRGB(0, 0, w, h, argb, 0, w);
        return copy;
    }

    /** Number of images currently held. Render thread. */
    public static int size() {
        return CACHE.size();
    }

    /** Release every texture and forget failed URLs. Render thread. */
    public static void clear() {
        // Textures are released before the map is emptied, or their ids would be lost. Downloads
        // still in flight are left running and store their result after this returns.
        CACHE.values().forEach(art -> UiGraphics.releaseTexture(art.id()));
        CACHE.clear();
        FAILED.clear();
    }

    private static void request(String url) {
        // The set add is atomic, so when two callers race only one of them submits.
        if (!IN_FLIGHT.add(url)) {
            return;
        }
        FETCHERS.execute(() -> {
            try {
                Decoded decoded = download(url);
                // Hand the pixels back to the render thread to become a texture.
                Minecraft.getInstance().execute(() -> {
                    try {
                        // IN_FLIGHT is cleared only after the store, so a get between download and
                        // store cannot start a second fetch.
                        store(url, decoded.image, decoded.content);
                    } finally {
                        IN_FLIGHT.remove(url);
                    }
                });
            } catch (Throwable e) {
                // Any failure marks the URL failed so it never stays stuck in IN_FLIGHT.
                FAILED.add(url);
                // Catching Throwable means a failing download or decode never leaves the URL in
                // IN_FLIGHT forever.
                IN_FLIGHT.remove(url);
            }
        });
    }

    /** The decoded frame, and where the art sits inside it. */
    private record Decoded(NativeImage image, Artwork.Bounds content) {}

    private static Decoded download(String url) throws IOException {
        URI uri = URI.create(url);
        // Follow redirects by hand so each hop is re-checked, and a public URL
        // cannot be walked onto a private address this way.
        int hop = 0;
        while (true) {
            // Checked on every hop before any connection is opened.
            requireFetchable(uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            // Each timeout applies per hop, so three redirects can take several times
            // TIMEOUT_MILLIS in total.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    // With MAX_REDIRECTS at 3, at most three redirects are followed, which is four
                    // requests; a fourth redirect is refused.
                    if (location == null || hop >= MAX_REDIRECTS) {
                        throw new IOException("redirect not followed: " + url);
                    }
                    // A relative Location is resolved against the current hop, not the first URL.
                    uri = uri.resolve(location);
                    hop++;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + ": " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    // At most MAX_BYTES are read, which bounds memory whatever size the body
                    // claims.
                    return decode(in.readNBytes(MAX_BYTES), url);
                }
            } finally {
                // Runs on every path, including the continue after a redirect.
                connection.disconnect();
            }
        }
    }

    /**
     * Only http(s) URLs whose host resolves exclusively to publicly routable
     * addresses are fetched, so a URL cannot point the client at loopback,
     * private or link-local services.
     */
    private static void requireFetchable(URI uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new IOException("not an http(s) URL: " + uri);
        }
        // Every resolved address is checked: a single non-public one refuses the URL.
        String host = uri.getHost();
        if (host == null) {
            throw new IOException("no host: " + uri);
        }
        // An unresolvable host throws UnknownHostException, which is an IOException, so the URL
        // ends up in FAILED.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (!PublicAddress.isPubliclyRoutable(address)) {
                throw new IOException("not a public address: " + uri);
            }
        }
    }

    private static Decoded decode(byte[] raw, String url) throws IOException {
        // ImageIO rather than NativeImage.read: that decoder is PNG-only.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
            // createImageInputStream can return null when no stream provider applies.
            Iterator<ImageReader> readers = input == null
                    ? Collections.emptyIterator() : ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("not an image: " + url);
            }
            ImageReader reader = readers.next();
            try {
                // Forward-only, with metadata ignored, so the reader does not buffer for seeking
                // back.
                reader.setInput(input, true, true);
                // Must run before read(): a hostile header makes read() allocate
                // the frame outright.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Zero or negative sizes are refused as well as oversized ones.
                if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
                    throw new IOException("refused " + width + "x" + height + " image: " + url);
                }
                BufferedImage frame = reader.read(0);
                int[] argb = frame.getRGB(0, 0, width, height, null, 0, width);
                // Bounds come from the decoded frame, before the PNG round trip.
                Artwork.Bounds content = Artwork.contentBounds(argb, width, height);
                // NativeImage.read only speaks PNG, so re-encode the decoded frame.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(frame, "png", png);
                try (InputStream pngIn = new ByteArrayInputStream(png.toByteArray())) {
                    return new Decoded(NativeImage.read(pngIn), content);
                }
            } finally {
                // Frees the reader's native and cached resources whether or not the read succeeds.
                reader.dispose();
            }
        }
    }

    /**
     * Store {@code image} under {@code key}, replacing and releasing any
     * previous entry and evicting past {@link #MAX_ENTRIES}. Render thread.
     */
    private static void store(String key, NativeImage image, Artwork.Bounds content) {
        // Removing first re-inserts the key at the most-recent end and frees the replaced texture.
        Art old = CACHE.remove(key);
        if (old != null) {
            UiGraphics.releaseTexture(old.id());
        }
        Identifier id = UiGraphics.registerTexture("armalib_ui_art", image, true);
        CACHE.put(key, new Art(id, image.getWidth(), image.getHeight(), content));
        // Evict least-recently-used entries until the cache is back within its cap.
        while (CACHE.size() > MAX_ENTRIES) {
            // In access order the first entry is the least recently used.
            Iterator<Map.Entry<String, Art>> oldest = CACHE.entrySet().iterator();
            Art victim = oldest.next().getValue();
            oldest.remove();
            UiGraphics.releaseTexture(victim.id());
        }
    }

    /** Read {@code image}'s ABGR pixels back as ARGB. */
    private static int[] toArgb(NativeImage image, int w, int h) {
        // The dimension cap keeps this within int range: 4096 × 4096 = 16,777,216 pixels.
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = image.getPixelRGBA(x, y);
                int a = (abgr >> 24) & 0xFF;
                int b = (abgr >> 16) & 0xFF;
                int g = (abgr >> 8) & 0xFF;
                int r = abgr & 0xFF;
                // Red and blue are swapped. For example, ABGR 0xFF0000FF (a=FF, b=00, g=00, r=FF)
                // becomes ARGB 0xFFFF0000.
                argb[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }
}
