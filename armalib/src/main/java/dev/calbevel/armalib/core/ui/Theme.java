package dev.calbevel.armalib.core.ui;

/**
 * A UI palette of {@code ARGB} colours. Every colour carries a non-zero alpha byte: text drawn
 * without one draws as nothing.
 *
 * @param text           primary text
 * @param muted          secondary text
 * @param dim            disabled text and glyphs
 * @param accent         selection and focus
 * @param accentHover    a primary button under the pointer
 * @param warm           edited-setting marks, headings, level warnings
 * @param danger         errors
 * @param success        OK status
 * @param border         hairlines and unfocused field rings
 * @param panel          the panel body
 * @param header         the panel's header strip
 * @param backdrop       the whole-screen dim behind a panel
 * @param surface        control wells
 * @param surfaceRaised  raised controls
 * @param surfaceHover   raised controls under the pointer
 * @param surfaceHighest the top surface, e.g. a hovered pill
 * @param tabHoverInk    hovered-tab and unchosen-row text
 * @param sliderMark     the slider's mark tick
 */
public record Theme(int text, int muted, int dim, int accent, int accentHover, int warm, int danger, int success,
                    int border, int panel, int header, int backdrop, int surface, int surfaceRaised,
                    int surfaceHover, int surfaceHighest, int tabHoverInk, int sliderMark) {

    /** The dark slate palette calbevel panels use unless a mod brings its own. */
    public static final Theme DEFAULT = new Theme(
            0xFFE8ECF1, 0xFF9AA4B1, 0xFF5D6673, 0xFF4FA3F7, 0xFF74B8FA, 0xFFF2B35B, 0xFFE5534B, 0xFF57C27A,
            0xFF3A424D, 0xFF1C2128, 0xFF242A33, 0xA0000000, 0xFF161B21, 0xFF2B323C,
            0xFF343C47, 0xFF3E4754, 0xFFC9D1DB, 0xFF8A94A1);

    /**
     * Per-channel linear mix from {@code fromArgb} at {@code t = 0} to {@code toArgb} at
     * {@code t = 1}; {@code t} is clamped to that range.
     */
    public static int blend(int fromArgb, int toArgb, double t) {
        double k = Math.max(0.0, Math.min(1.0, t));
        int out = 0;
        // Each of the four bytes is mixed on its own, alpha included.
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (fromArgb >>> shift) & 0xFF;
            int to = (toArgb >>> shift) & 0xFF;
            out |= ((int) Math.round(from + (to - from) * k) & 0xFF) << shift;
        }
        return out;
    }
}
