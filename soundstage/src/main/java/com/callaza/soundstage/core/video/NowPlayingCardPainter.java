package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.TrackTime;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints the "now playing" card: a darkened, blurred copy of the artwork as backdrop, a frequency
 * bar visualiser, the cover art, the title and author, and the progress.
 *
 * <p>Every dimension derives from the card height. The cover sits at the left margin, vertically
 * centred in the band above the bars; the text block sits to its right, centred on the cover. The
 * bars and the progress track span the width between the margins.
 *
 * <p><b>Two buffers.</b> The backdrop (blurred art or plain gradient) lives in {@code background}
 * and is rebuilt only on {@link #setTrack}; {@code frame} is each timed frame — a copy of the
 * backdrop with the bars, cover, text and progress drawn on top.
 */
public final class NowPlayingCardPainter {

    /** Frequency bands drawn per frame. */
    public static final int BARS = 48;

    /** Lower limit for {@link #cardAspect(int, int)}: 4:3. */
    public static final double MIN_ASPECT = 4.0 / 3.0;
    /** Upper limit for {@link #cardAspect(int, int)}: 21:9. */
    public static final double MAX_ASPECT = 7.0 / 3.0;
    /** Cap on the cover's shape, so wider artwork does not grow the cover beyond 16:9. */
    private static final double MAX_ART_ASPECT = 16.0 / 9.0;

    /**
     * Width kept free for the text beside the cover, as a fraction of the card height.
     */
    private static final double MIN_TEXT_WIDTH = 0.62;


    private final int width;
    private final int height;

    private final Font titleFont;
    private final Font authorFont;
    private final Font smallFont;

    private final BufferedImage background, frame;
    private final int[] backgroundPixels, framePixels;

    private Color barColour;

    /** Cover as a standalone image, or null while none is held. */
    private BufferedImage artImage;
    private int artWidth, artHeight;

    private List<String> titleLines = List.of();
    private String authorLine = "";

    public NowPlayingCardPainter(int width, int height, Font baseFont) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException(width + "x" + height);
        this.width = width;
        this.height = height;
        // Font sizes scale with the card height; a 720 px card gets a 54 px title, 36 px author
        // and about 26 px small text.
        this.titleFont = baseFont.deriveFont(Font.PLAIN, height * 0.075f);
        this.authorFont = baseFont.deriveFont(Font.PLAIN, height * 0.05f);
        this.smallFont = baseFont.deriveFont(Font.PLAIN, height * 0.036f);

        background = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        backgroundPixels = ((DataBufferInt) background.getRaster().getDataBuffer()).getData();
        framePixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        // Must run after width, height and both buffers are assigned: it reads the layout helpers
        // and draws into background. It gives the first paint a backdrop and a bar colour.
        setTrack("", "", null);
    }

    /**
     * Card width:height from the pane, clamped into {@code [MIN_ASPECT, MAX_ASPECT]}.
     */
    public static double cardAspect(int width, int height) {
        // Math.max(1, height) keeps a zero-height pane from dividing by zero. For example,
        // 1920x1080 gives 1.78 and is kept, while 1000x1000 gives 1.0 and is raised to 1.33.
        double pane = (double) width / Math.max(1, height);
        return Math.max(MIN_ASPECT, Math.min(MAX_ASPECT, pane));
    }

    public int width() { return width; }
    public int height() { return height; }

    /**
     * Set the track's text and artwork and rebuild the backdrop (blurred art or gradient, and the
     * bar colour). Call on a track change or artwork arrival.
     *
     * <p>The cover keeps the artwork's shape (between square and {@link #MAX_ART_ASPECT}) and is as
     * tall as the band above the bars allows, while leaving {@link #MIN_TEXT_WIDTH} of the height as
     * width for the text; it never drops below a fifth of the card height. The title wraps to at
     * most three lines, the author to one.
     */
    public void setTrack(String title, String author, BufferedImage cover) {
        // Portrait art still gets a square box (1.0), and art wider than 16:9 is held at 16:9.
        double artAspect = cover == null ? 1.0
                : Math.max(1.0, Math.min(MAX_ART_ASPECT, (double) cover.getWidth() / cover.getHeight()));
        // Reserve the text width beside the cover; the cover may use what remains, but only up to
        // its largest 16:9 form.
        double byWidth = (width - 2 * margin() - gap()) - height * MIN_TEXT_WIDTH;
        // The 20% floor wins even when it eats into the reserved text width. Continuing the
        // 1280x720 case, the band is 367 - 50 = 317, so a square cover is 317x317.
        artHeight = (int) Math.round(Math.max(height * 0.20,
                Math.min(contentBottom() - margin(), byWidth / artAspect)));
        // artWidth must be set before textX() is used below, because the text column starts after
        // the cover.
        artWidth = (int) Math.round(artHeight * artAspect);
        // The crop uses the rounded box ratio rather than artAspect, so scaling to artWidth x
        // artHeight does not distort.
        artImage = cover == null ? null : smooth(cover(cover, (double) artWidth / artHeight), artWidth, artHeight);

        Graphics2D g = background.createGraphics();
        try {
            hints(g);
            paintBackground(g, cover);

            FontMetrics titleMetrics = g.getFontMetrics(titleFont);
            FontMetrics authorMetrics = g.getFontMetrics(authorFont);
            // A floor of 10 px keeps wrap working when the cover leaves almost no room.
            int textWidth = Math.max(10, width - margin() - textX());
            // Text is wrapped once per track here, not on every frame.
            titleLines = wrap(title == null ? "" : title, titleMetrics, textWidth, 3);
            List<String> authorLines = wrap(author == null ? "" : author, authorMetrics, textWidth, 1);
            authorLine = authorLines.isEmpty() ? "" : authorLines.get(0);
        } finally {
            g.dispose();
        }
    }

    /**
     * One timed frame: restore the backdrop, then the bars, the cover, the title, a paused note and
     * the progress/time. {@code bars[b]} is band {@code b}, clamped to {@code [0,1]}; missing bands
     * or a null array draw as silence. {@code position} and {@code duration} drive the progress;
     * stream mode shows a "LIVE" indicator instead. Returns the frame's pixels, a buffer reused by
     * the next call.
     */
    public int[] paint(double[] bars, long position, long duration, boolean stream, boolean paused) {
        // A raw copy of the backdrop erases the previous frame's overlays; both arrays hold
        // width*height pixels.
        System.arraycopy(backgroundPixels, 0, framePixels, 0, framePixels.length);
        Graphics2D g = frame.createGraphics();
        try {
            hints(g);
            // Draw order is stacking order: bars first, then cover, text and progress on top.
            paintBars(g, bars);
            paintArtwork(g);
            paintText(g, paused);
            paintProgress(g, position, duration, stream);
        } finally {
            g.dispose();
        }
        // This is the frame image's own backing array, so the caller must use it before the next
        // paint overwrites it.
        return framePixels;
    }

    // ---------------------------------------------------------------- layout

    /**
     * The shared geometry, all as fractions of the card height: the margin around the content, the
     * gap between cover and text, the band above the bars and the bar region itself.
     */
    private int margin() { return Math.round(height * 0.070f); }
    private int gap() { return Math.round(height * 0.060f); }

    private int artX() { return margin(); }
    /** The cover is centred vertically in the band above the bars. */
    private int artY() { return margin() + Math.round((float) (contentBottom() - margin() - artHeight) / 2); }
    private int textX() { return artX() + artWidth + gap(); }
    /** Bottom of the content band, a little above the bars. */
    private int contentBottom() { return barsTop() - Math.round(height * 0.040f); }
    /**
     * The bars occupy 55%-82% of the height (396-590 px at 720) and the progress track sits at
     * 86.5%.
     */
    private int barsTop() { return Math.round(height * 0.55f); }
    private int barsBottom() { return Math.round(height * 0.82f); }

    // ---------------------------------------------------------------- background

    /** Blur the cover at a tiny size, stretch it across the card under a dark gradient scrim and
     *  take the bar colour from it; without a cover, a plain gradient and translucent white bars. */
    private void paintBackground(Graphics2D g, BufferedImage cover) {
        if (cover != null) {
            // The blur is cropped to the card's ratio, so stretching it at drawImage does not
            // distort it.
            BufferedImage blurred = blurred(cover, (double) width / height);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(blurred, 0, 0, width, height, null);
            // The scrim's alpha rises from 150 to 205, so the backdrop darkens toward the bottom.
            g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 150), 0, height, new Color(0, 0, 0, 205)));
            g.fillRect(0, 0, width, height);
            // The bar colour is averaged from the 64 px blurred copy, which keeps the average
            // cheap.
            barColour = tint(average(blurred));
        } else {
            g.setPaint(new GradientPaint(0, 0, new Color(0x1B2735), 0, height, new Color(0x0B1016)));
            g.fillRect(0, 0, width, height);
            barColour = new Color(255, 255, 255, 110);
        }
    }

    private void paintBars(Graphics2D g, double[] bars) {
        int left = margin(), right = width - margin();
        // Each band gets an equal slot and the bar uses 62% of it, centred. At 1280 wide: 1180 /
        // 48 = 24.6 px slot and 15.2 px bar.
        float slot = (right - left) / (float) BARS;
        float barWidth = slot * 0.62f;
        int bottom = barsBottom();
        float span = bottom - barsTop();
        g.setColor(barColour);
        for (int b = 0; b < BARS; b++) {
            // Null arrays, short arrays and out-of-range values draw as 0..1.
            double v = bars != null && b < bars.length ? Math.max(0, Math.min(1, bars[b])) : 0;
            // A stub of 0.4% of the height (2.9 px at 720) keeps silent bands visible.
            float h = (float) Math.max(height * 0.004, v * span);
            float x = left + b * slot + (slot - barWidth) / 2;
            g.fill(new RoundRectangle2D.Float(x, bottom - h, barWidth, h, barWidth * 0.5f, barWidth * 0.5f));
        }
    }

    // ---------------------------------------------------------------- per-frame

    private void paintArtwork(Graphics2D g) {
        int x = artX(), y = artY();
        float corner = height * 0.030f;
        Shape shape = new RoundRectangle2D.Float(x, y, artWidth, artHeight, corner, corner);
        // g.clip intersects with the current clip, so the saved clip is restored before the text
        // and progress are drawn.
        Shape saved = g.getClip();
        g.clip(shape);
        if (artImage != null) {
            g.drawImage(artImage, x, y, null);
        } else {
            // No cover: fill the box and centre a square note glyph in it.
            g.setColor(new Color(0x243244));
            g.fill(shape);
            // artImage is null only without a cover, which makes the box square, so this
            // horizontal offset is zero.
            paintNote(g, x + (artWidth - artHeight) / 2, y, artHeight);
        }
        g.setClip(saved);
        g.setColor(new Color(255, 255, 255, 40));
        // The half-pixel inset centres the one-pixel outline on pixel rows.
        g.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, artWidth - 1, artHeight - 1, corner, corner));
    }

    /** Title, author and the paused note as one block, centred vertically on the cover. */
    private void paintText(Graphics2D g, boolean paused) {
        FontMetrics titleMetrics = g.getFontMetrics(titleFont);
        FontMetrics authorMetrics = g.getFontMetrics(authorFont);
        FontMetrics smallMetrics = g.getFontMetrics(smallFont);

        // These terms must match the drawing conditions below, or the block will not centre on the
        // cover.
        int blockHeight = titleLines.size() * titleMetrics.getHeight()
                + (authorLine.isEmpty() ? 0 : authorMetrics.getHeight())
                + (paused ? smallMetrics.getHeight() : 0);
        int x = textX();
        // A block taller than the cover starts above artY.
        int y = artY() + (artHeight - blockHeight) / 2;

        g.setColor(Color.WHITE);
        g.setFont(titleFont);
        for (String line : titleLines) {
            // drawString takes a baseline, so the ascent is added to the line's top.
            g.drawString(line, x, y + titleMetrics.getAscent());
            y += titleMetrics.getHeight();
        }

        if (!authorLine.isEmpty()) {
            g.setColor(new Color(255, 255, 255, 180));
            g.setFont(authorFont);
            g.drawString(authorLine, x, y + authorMetrics.getAscent());
            y += authorMetrics.getHeight();
        }

        if (paused) {
            g.setColor(new Color(255, 255, 255, 140));
            g.setFont(smallFont);
            g.drawString("Paused", x, y + smallMetrics.getAscent());
        }
    }

    /**
     * Progress track filled by {@code position / duration}, with the current time on the left and
     * the total on the right. Stream mode has no total, so its progress track is drawn empty and the
     * time labels become a "LIVE" indicator.
     */
    private void paintProgress(Graphics2D g, long position, long duration, boolean stream) {
        int left = margin(), right = width - margin();
        int barY = Math.round(height * 0.865f);
        // The track is at least 2 px thick; at 720 it is 9 px.
        int barH = Math.max(2, Math.round(height * 0.012f));
        g.setColor(new Color(255, 255, 255, 64));
        g.fillRect(left, barY, right - left, barH);


        g.setFont(smallFont);
        FontMetrics m = g.getFontMetrics();
        // Baseline of the time labels: below the track, plus a 2% gap, plus the ascent.
        int textY = barY + barH + Math.round(height * 0.020f) + m.getAscent();

        if (stream) {
            // A "LIVE" indicator in place of the "time / total" pair.
            float dot = height * 0.024f;
            g.setColor(new Color(0xE5484D));
            // Places the dot's centre about a tenth of its size above the text's mid-ascent.
            g.fill(new Ellipse2D.Float(left, textY - m.getAscent() * 0.5f - dot * 0.6f, dot, dot));
            g.setColor(new Color(255, 255, 255, 210));
            g.drawString("LIVE", left + dot + height * 0.015f, textY);
        } else {
            double fraction = duration > 0
                    ? Math.max(0, Math.min(1, (double) position / duration)) : 0;
            g.setColor(new Color(255, 255, 255, 230));
            g.fillRect(left, barY, (int) Math.round((right - left) * fraction), barH);

            g.setColor(new Color(255, 255, 255, 205));
            g.drawString(TrackTime.format(position, duration), left, textY);
            String total = TrackTime.format(duration, duration);
            // Right-aligned by measuring with the same metrics the label is drawn with.
            g.drawString(total, right - m.stringWidth(total), textY);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A small music-note glyph, used when there is no cover. */
    private static void paintNote(Graphics2D g, int x, int y, int s) {
        g.setColor(new Color(255, 255, 255, 150));
        double headW = s * 0.22, headH = s * 0.16, headX = x + s * 0.30, headY = y + s * 0.62;
        g.fill(new Ellipse2D.Double(headX, headY, headW, headH));
        double stemX = headX + headW - s * 0.045;
        g.fill(new Rectangle2D.Double(stemX, y + s * 0.22, s * 0.045, s * 0.47));
        Path2D.Double flag = new Path2D.Double();
        flag.moveTo(stemX + s * 0.045, y + s * 0.22);
        flag.curveTo(stemX + s * 0.22, y + s * 0.28, stemX + s * 0.24, y + s * 0.40, stemX + s * 0.14, y + s * 0.48);
        flag.curveTo(stemX + s * 0.17, y + s * 0.38, stemX + s * 0.12, y + s * 0.33, stemX + s * 0.045, y + s * 0.31);
        flag.closePath();
        g.fill(flag);
    }

    /** Centre-crop to an aspect ratio. */
    private static BufferedImage cover(BufferedImage image, double ratio) {
        int w = image.getWidth(), h = image.getHeight();
        // Wider than the ratio trims the sides; otherwise the top and bottom are trimmed. Example:
        // 1000x500 at ratio 1 keeps the 500x500 centre, starting at x=250.
        if ((double) w / h > ratio) {
            int cw = Math.max(1, (int) Math.round(h * ratio));
            // getSubimage shares the source's pixels rather than copying them.
            return image.getSubimage((w - cw) / 2, 0, cw, h);
        }
        int ch = Math.max(1, (int) Math.round(w / ratio));
        return image.getSubimage(0, (h - ch) / 2, w, ch);
    }

    /**
     * Scale down by successive halvings while the image is at least twice the target in both axes,
     * then to exactly {@code targetW x targetH}; stepping through intermediate sizes keeps the
     * result smoother than one large bicubic step.
     */
    private static BufferedImage smooth(BufferedImage src, int targetW, int targetH) {
        BufferedImage current = src;
        // Halving stops once another halving would undershoot. Example: 1200 → 600, then 600 → 317
        // in the final step.
        while (current.getWidth() / 2 >= targetW && current.getHeight() / 2 >= targetH)
            current = scaled(current, current.getWidth() / 2, current.getHeight() / 2);
        return scaled(current, targetW, targetH);
    }

    private static BufferedImage scaled(BufferedImage src, int targetW, int targetH) {
        // BufferedImage rejects zero dimensions, hence the floor of 1.
        BufferedImage out = new BufferedImage(Math.max(1, targetW), Math.max(1, targetH), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
        } finally {
            g.dispose();
        }
        return out;
    }

    /**
     * A deep blur via three rounds of a separable box blur (rows, then columns) at a small
     * resolution: a fixed 64 px width and the matching height (at least 8 px), so its cost does not
     * depend on the card size.
     */
    private static BufferedImage blurred(BufferedImage cover, double ratio) {
        // The height follows the ratio with a floor of 8: a 16:9 card gives 64x36.
        int w = 64, h = Math.max(8, (int) Math.round(64 / ratio));
        BufferedImage small = smooth(cover(cover, ratio), w, h);
        int[] p = small.getRGB(0, 0, w, h, null, 0, w);
        // Three box passes of radius 3 (7 taps) approximate a Gaussian blur.
        for (int i = 0; i < 3; i++) {
            p = boxBlur(p, w, h, 3, true);
            p = boxBlur(p, w, h, 3, false);
        }
        small.setRGB(0, 0, w, h, p, 0, w);
        return small;
    }

    /** One separable box-blur pass along {@code horizontal ? rows : columns}, edges clamped. */
    private static int[] boxBlur(int[] source, int w, int h, int radius, boolean horizontal) {
        int[] out = new int[source.length];
        int outer = horizontal ? h : w, inner = horizontal ? w : h;
        for (int o = 0; o < outer; o++)
            for (int i = 0; i < inner; i++) {
                int a = 0, r = 0, gg = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Edge indices are clamped, so border pixels repeat instead of pulling in
                    // black.
                    int j = Math.max(0, Math.min(inner - 1, i + k));
                    int p = horizontal ? source[o * w + j] : source[j * w + o];
                    // >>> avoids sign extension of alpha. Each channel sum is at most 7*255, well
                    // within int.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    gg += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                // Integer division truncates each channel average.
                int n = 2 * radius + 1, pixel = (a / n << 24) | (r / n << 16) | (gg / n << 8) | (b / n);
                if (horizontal) out[o * w + i] = pixel;
                else out[i * w + o] = pixel;
            }
        return out;
    }

    private static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Break {@code text} into lines of at most {@code maxWidth}, at most {@code maxLines} of them,
     *  the last ellipsised when text remains. */
    static List<String> wrap(String text, FontMetrics metrics, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        String rest = text.strip();
        while (!rest.isEmpty() && lines.size() < maxLines) {
            // If the whole remainder fits, it becomes the final line.
            if (metrics.stringWidth(rest) <= maxWidth) {
                lines.add(rest);
                rest = "";
                break;
            }
            int cut = rest.length();
            while (cut > 1 && metrics.stringWidth(rest.substring(0, cut)) > maxWidth) cut--;
            // Lines break at the last space within the fitting prefix, except on the last allowed
            // line, which is filled to cut before the ellipsis. space > 0 excludes a leading
            // space.
            int space = rest.lastIndexOf(' ', cut);
            int end = space > 0 && lines.size() < maxLines - 1 ? space : cut;
            lines.add(rest.substring(0, end).strip());
            rest = rest.substring(end).strip();
        }
        // Leftover text means truncation: the last line is shortened until it fits with "…",
        // keeping at least one character. Empty text yields no lines.
        if (!rest.isEmpty() && !lines.isEmpty()) {
            String last = lines.get(lines.size() - 1);
            while (last.length() > 1 && metrics.stringWidth(last + "…") > maxWidth)
                last = last.substring(0, last.length() - 1);
            lines.set(lines.size() - 1, last.strip() + "…");
        }
        return lines;
    }

    private static Color average(BufferedImage image) {
        // The sums are long, so large images cannot overflow them.
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                // Fully transparent pixels are skipped; an image with no opaque pixels yields
                // white.
                if (c >>> 24 == 0) continue;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                n++;
            }
        if (n == 0) return Color.WHITE;
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** The average's hue with capped saturation at high brightness, semi-transparent, so the bars
     *  stay light while carrying a trace of the cover. */
    private static Color tint(Color average) {
        float[] hsb = Color.RGBtoHSB(average.getRed(), average.getGreen(), average.getBlue(), null);
        // Saturation is capped at 0.55 and brightness fixed at 0.95, with alpha 150. Example: a
        // pure red average becomes hue 0, saturation 0.55, brightness 0.95.
        Color base = Color.getHSBColor(hsb[0], Math.min(0.55f, hsb[1]), 0.95f);
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), 150);
    }
}
