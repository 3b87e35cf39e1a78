package com.callaza.soundstage.core.video;

/**
 * Works out the height a picture is decoded to.
 */
public final class DisplayResolution {

    /**
     * Picture lines per block of the tallest rendition.
     */
    public static final int LINES_PER_BLOCK = 240;

    /**
     * Never decode fewer lines than this, unless the picture itself has fewer.
     */
    public static final int MIN_LINES = 480;

    /**
     * The tallest rendition is not known.
     */
    public static final int UNKNOWN = -1;

    private DisplayResolution() {
        // never constructed
    }

    /**
     * @param tallestBlocks how many blocks tall the tallest rendition is, or
     *                      negative, such as {@link #UNKNOWN}, if not known.
     * @param maxPicture    the picture's own number of lines, as limit.
     * @return the height the picture is to be decoded to: {@code maxPicture} if
     * the tallest rendition is not known, otherwise its lines but at least
     * {@link #MIN_LINES} and at most {@code maxPicture}.
     */
    public static int targetHeight(int tallestBlocks, int maxPicture) {
        if (tallestBlocks < 0) {
            return maxPicture;
        }
        // Computed in long, so a large block count cannot overflow. For example, 3 blocks give 720
        // lines, 1 block gives 240, which is raised to 480, and with maxPicture 360 the result is
        // 360.
        long wanted = Math.max((long) tallestBlocks * LINES_PER_BLOCK, MIN_LINES);
        return (int) Math.min(wanted, maxPicture);
    }
}
