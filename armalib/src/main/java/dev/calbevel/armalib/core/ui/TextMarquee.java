package dev.calbevel.armalib.core.ui;

/**
 * The timing of a text marquee: text too wide for its column holds at its start, scrolls to its
 * end at a constant speed, holds there, and scrolls back, over and over.
 */
public final class TextMarquee {

    /** Scroll speed, in pixels a second. */
    public static final double SPEED = 30.0;

    /** How long the text rests at either end, in seconds. */
    public static final double HOLD = 2.0;

    private TextMarquee() {}

    /**
     * How far to shift the text left, in {@code [0, overflowPx]}, {@code elapsedSeconds} after it
     * first showed. Depends on time alone, so every frame of one slot agrees.
     */
    public static int offset(int overflowPx, double elapsedSeconds) {
        if (overflowPx <= 0 || !(elapsedSeconds > 0)) return 0;
        double travel = overflowPx / SPEED;
        // One cycle: hold, out, hold, back. Example: 60 px of overflow makes a 2 + 2 + 2 + 2 = 8 s
        // cycle, and at 3 s the text is 30 px along.
        double t = elapsedSeconds % (2 * HOLD + 2 * travel);
        double px;
        if (t < HOLD) px = 0;
        else if (t < HOLD + travel) px = (t - HOLD) * SPEED;
        else if (t < 2 * HOLD + travel) px = overflowPx;
        else px = overflowPx - (t - 2 * HOLD - travel) * SPEED;
        return (int) Math.max(0, Math.min(overflowPx, Math.round(px)));
    }
}
