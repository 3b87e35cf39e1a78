package com.callaza.soundstage.core.video;

/**
 * The target decode height for a Display layout: enough lines for the tallest cell on screen, with
 * a floor, and never above the source.
 */
public final class DisplayResolution {

    /** Video lines per block of the tallest cell. */
    public static final int LINES_PER_BLOCK = 120;

    /** Minimum target height, in lines. */
    public static final int MIN_LINES = 240;

    /** "Not known yet" marker for {@code tallestBlocks}: the target falls back to the full source. */
    public static final int UNKNOWN = -1;

    private DisplayResolution() {}

    /**
     * The target height in video lines: {@link #LINES_PER_BLOCK} per block of {@code tallestBlocks},
     * floored at {@link #MIN_LINES}, capped at {@code maxVideoHeight}. A negative {@code tallestBlocks}
     * (such as {@link #UNKNOWN}) yields {@code maxVideoHeight}.
     */
    public static int targetHeight(int tallestBlocks, int maxVideoHeight) {
        if (tallestBlocks < 0) return maxVideoHeight;
        // The long product cannot overflow. Examples: 3 blocks give 360 lines, and 0 or 1 block is
        // floored to 240.
        long wanted = Math.max((long) tallestBlocks * LINES_PER_BLOCK, MIN_LINES);
        // The cap wins over the floor, so a 144-line source yields 144.
        return (int) Math.min(wanted, maxVideoHeight);
    }
}
