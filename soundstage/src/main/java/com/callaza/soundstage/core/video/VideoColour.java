package com.callaza.soundstage.core.video;

import java.util.Locale;
import java.util.Set;

/**
 * The colour description of a video stream, with its Dolby Vision profile and base-layer compatibility, if any.
 *
 * A Dolby Vision stream whose transfer is not tagged PQ or HLG takes its transfer from its base-layer compatibility.
 * Profile 5, or a compatibility of {@code 0}, has no compatible base layer, so its colour will be off when decoded as
 * plain video.
 */
public record VideoColour(String transfer, String primaries, String matrix, String range, int dolbyVisionProfile,
        int dolbyVisionCompatibility) {

    /** {@link #dolbyVisionProfile} used where the stream is not Dolby Vision. */
    public static final int NO_DOLBY_VISION = -1;

    /**
     * No tags and no Dolby Vision, so it describes as SDR with bt2020 primaries.
     */
    public static final VideoColour UNSTATED =
            new VideoColour(null, null, null, null, NO_DOLBY_VISION, -1);

    static final String PQ = "smpte2084";
    static final String HLG = "arib-std-b67";
    private static final Set<String> PRIMARIES = Set.of("bt2020", "bt709", "smpte431", "smpte432");
    private static final Set<String> MATRICES = Set.of("bt2020nc", "bt2020c", "bt709");

    /** The transfer curve of the stream, after Dolby Vision's base layer has been accounted for. */
    public String effectiveTransfer() {
        String stated = lower(transfer);
        // An explicit PQ or HLG tag wins over anything Dolby Vision implies.
        if (PQ.equals(stated) || HLG.equals(stated)) {
            return stated;
        }
        if (dolbyVisionProfile == NO_DOLBY_VISION) {
            return stated;
        }
        // Compatibility 4 maps to HLG, while 1, 6 and 0 (which includes profile 5) map to PQ. Any
        // other value keeps the stated tag, which may be null.
        return switch (baseLayer()) {
            case 4 -> HLG;
            case 1, 6, 0 -> PQ;
            default -> stated;
        };
    }

    /** Whether the stream is high-dynamic-range (PQ or HLG). */
    public boolean isHdr() {
        String transfer = effectiveTransfer();
        return PQ.equals(transfer) || HLG.equals(transfer);
    }

    /** Whether the stream is Dolby Vision without a compatible base layer. */
    public boolean colourWillBeOff() {
        // Profile 5 counts as having no base layer even if a compatibility value is stated.
        return dolbyVisionProfile != NO_DOLBY_VISION && baseLayer() == 0;
    }

    /** The base-layer compatibility, with profile 5 counted as having none ({@code 0}). */
    private int baseLayer() {
        return dolbyVisionProfile == 5 ? 0 : dolbyVisionCompatibility;
    }

    /**
     * The input colour options for zscale: the effective transfer, the primaries and matrix (BT.2020 when the stream
     * has no compatible base layer or the tag is unknown), and the range.
     */
    String zscaleInput() {
        // Without a compatible base layer, BT.2020 primaries and matrix are used whatever the tags
        // say.
        boolean ipt = colourWillBeOff();
        String pin = ipt ? "bt2020" : known(primaries, PRIMARIES, "bt2020");
        String min = ipt ? "bt2020nc" : known(matrix, MATRICES, "bt2020nc");
        // Only an explicit "pc" means full range. A missing or other range is treated as tv.
        boolean full = "pc".equals(lower(range));
        // For example: tin=smpte2084:pin=bt2020:min=bt2020nc:rin=tv.
        return "tin=" + effectiveTransfer() + ":pin=" + pin + ":min=" + min + ":rin=" + (full ? "pc" : "tv");
    }

    public String describe() {
        String curve = PQ.equals(effectiveTransfer()) ? "PQ" : HLG.equals(effectiveTransfer()) ? "HLG" : "SDR";
        String text = curve + ", " + known(primaries, PRIMARIES, "bt2020");
        return dolbyVisionProfile == NO_DOLBY_VISION ? text : text + ", Dolby Vision profile " + dolbyVisionProfile;
    }

    private static String known(String value, Set<String> allowed, String otherwise) {
        String key = lower(value);
        return key != null && allowed.contains(key) ? key : otherwise;
    }

    private static String lower(String value) {
        // A blank tag counts as absent, the same as null.
        return value == null || value.isBlank() ? null : value.strip().toLowerCase(Locale.ROOT);
    }
}
