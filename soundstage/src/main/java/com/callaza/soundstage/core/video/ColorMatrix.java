package com.callaza.soundstage.core.video;

/**
 * The matrix that turns a stream's Y'CbCr back into R'G'B', as its VUI names it (ITU-T H.273
 * {@code matrix_coefficients}), with the coefficients a converter needs in 8.8 fixed point.
 */
public enum ColorMatrix {

    BT601(0.299, 0.114),
    BT709(0.2126, 0.0722),
    /** BT.2020 non-constant luminance; the constant-luminance variant is converted as this too. */
    BT2020(0.2627, 0.0593);

    /**
     * Pictures taller than this are HD, which is BT.709 when the stream does not say: 576 lines
     * and fewer is SD, and SD is BT.601.
     */
    static final int SD_MAX_HEIGHT = 576;

    /**
     * The coefficients, scaled by 256, of
     * {@code y = yScale256 * (Y - yOffset)}, {@code R = (y + rCr256 * (Cr - 128)) >> 8},
     * {@code G = (y - gCb256 * (Cb - 128) - gCr256 * (Cr - 128)) >> 8} and
     * {@code B = (y + bCb256 * (Cb - 128)) >> 8}.
     */
    public record Coefficients(int yScale256, int yOffset, int rCr256, int gCb256, int gCr256, int bCb256) {
    }

    private final Coefficients limited;
    private final Coefficients full;

    ColorMatrix(double kr, double kb) {
        this.limited = coefficients(kr, kb, 255.0 / 219.0, 16, 255.0 / 224.0);
        this.full = coefficients(kr, kb, 1.0, 0, 1.0);
    }

    /**
     * Limited range codes luma in 16..235 and chroma in 16..240, so both are stretched back to the
     * full 0..255: luma by 255/219 and chroma by 255/224. Full range needs neither.
     */
    private static Coefficients coefficients(double kr, double kb, double yScale, int yOffset, double cScale) {
        double kg = 1 - kr - kb;
        // For BT.601 limited range these come to 298, 16, 409, 100, 208 and 516.
        return new Coefficients(
                fixed(yScale),
                yOffset,
                fixed(2 * (1 - kr) * cScale),
                fixed(2 * kb * (1 - kb) / kg * cScale),
                fixed(2 * kr * (1 - kr) / kg * cScale),
                fixed(2 * (1 - kb) * cScale));
    }

    private static int fixed(double value) {
        return (int) Math.round(value * 256);
    }

    /** The coefficients for full-range ({@code true}) or limited-range samples. */
    public Coefficients coefficients(boolean fullRange) {
        return fullRange ? full : limited;
    }

    /**
     * The matrix an SPS's VUI names.
     *
     * @param matrixCoefficients        H.273 {@code matrix_coefficients}: 1 is BT.709, 5 and 6 are
     *                                  BT.601, 9 and 10 are BT.2020
     * @param colourDescriptionPresent  whether the VUI carries that field at all
     * @param codedHeight               the picture height, which picks the matrix when the stream
     *                                  names none, or one this cannot convert
     */
    public static ColorMatrix of(int matrixCoefficients, boolean colourDescriptionPresent, int codedHeight) {
        if (colourDescriptionPresent) {
            switch (matrixCoefficients) {
                case 1:
                    return BT709;
                case 5:
                case 6:
                    return BT601;
                case 9:
                case 10:
                    return BT2020;
                default:
                    // 2 is "unspecified"; identity (0) and the rarer matrices fall back to the
                    // guess as well.
                    break;
            }
        }
        // 720 and 1088 coded lines are HD; 480 and 576 are SD.
        return codedHeight > SD_MAX_HEIGHT ? BT709 : BT601;
    }
}
