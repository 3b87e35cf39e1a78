package dev.calbevel.armalib.core.ui;

/**
 * Geometry for cover art and thumbnails: where the picture sits inside its frame, and how it fits
 * a box.
 */
public final class Artwork {

    /**
     * Two colours closer than this on every channel count as the same margin colour, so the noise
     * a JPEG leaves in a black bar does not stop the trim.
     */
    private static final int TOLERANCE = 16;

    /** Pixels with alpha at or below this are margin whatever their colour. */
    private static final int TRANSPARENT = 8;

    private Artwork() {}

    /** A pixel rectangle inside an image frame. */
    public record Bounds(int x, int y, int width, int height) {}

    /** A rectangle in GUI units. */
    public record Box(double x, double y, double width, double height) {}

    /**
     * Where the art sits inside the frame: the frame without its uniform or transparent margins,
     * such as letterbox bars on a cover or pillarbox bars on a thumbnail.
     *
     * <p>Each side is trimmed on its own: a row (or column) is margin while it is all transparent,
     * or all the colour of that side's first row (or column). A frame of one colour comes back
     * whole, and a band of one colour between bars is kept whole across. {@code argb} is
     * row-major.
     */
    public static Bounds contentBounds(int[] argb, int width, int height) {
        if (width <= 0 || height <= 0 || argb == null || argb.length < width * height) {
            return new Bounds(0, 0, Math.max(1, width), Math.max(1, height));
        }
        int top = 0;
        int bottom = height;
        int left = 0;
        int right = width;
        // Top and bottom first, over the full width; then left and right over the rows that remain.
        int topColour = argb[0];
        while (top < bottom && rowIsMargin(argb, width, top, left, right, topColour)) top++;
        int bottomColour = argb[(height - 1) * width];
        while (bottom > top && rowIsMargin(argb, width, bottom - 1, left, right, bottomColour)) bottom--;
        if (top >= bottom) {
            // One colour throughout: there is no picture to find, so the frame is the picture.
            return new Bounds(0, 0, width, height);
        }
        int leftColour = argb[top * width];
        while (left < right && columnIsMargin(argb, width, left, top, bottom, leftColour)) left++;
        int rightColour = argb[top * width + width - 1];
        while (right > left && columnIsMargin(argb, width, right - 1, top, bottom, rightColour)) right--;
        if (left >= right) {
            // Between the bars the rows are one colour: that band is the picture.
            left = 0;
            right = width;
        }
        return new Bounds(left, top, right - left, bottom - top);
    }

    private static boolean rowIsMargin(int[] argb, int width, int y, int from, int to, int colour) {
        for (int x = from; x < to; x++) {
            if (!isMargin(argb[y * width + x], colour)) return false;
        }
        return true;
    }

    private static boolean columnIsMargin(int[] argb, int width, int x, int from, int to, int colour) {
        for (int y = from; y < to; y++) {
            if (!isMargin(argb[y * width + x], colour)) return false;
        }
        return true;
    }

    private static boolean isMargin(int pixel, int colour) {
        if ((pixel >>> 24) <= TRANSPARENT) return true;
        // An opaque pixel only matches an opaque margin colour.
        if ((colour >>> 24) <= TRANSPARENT) return false;
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((pixel >>> shift) & 0xFF) - ((colour >>> shift) & 0xFF)) > TOLERANCE) return false;
        }
        return true;
    }

    /**
     * The largest rectangle of the content's aspect ratio inside {@code (x, y, w, h)}, centred in
     * it. Content without a size fills the box.
     */
    public static Box fit(int contentWidth, int contentHeight, double x, double y, double w, double h) {
        if (contentWidth <= 0 || contentHeight <= 0) {
            return new Box(x, y, w, h);
        }
        double scale = Math.min(w / contentWidth, h / contentHeight);
        double width = contentWidth * scale;
        double height = contentHeight * scale;
        return new Box(x + (w - width) / 2, y + (h - height) / 2, width, height);
    }
}
