package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A Twitch channel's master playlist, read just finely enough to pick which rendition is
 * relayed.
 *
 * A rendition is unusable when it has no resolution (audio-only), has no H.264 in its codecs,
 * or is taller than the ceiling. A frame rate above {@link #PREFERRED_MAX_FRAME_RATE} just ranks
 * lower, so renditions around 30 FPS are preferred over 60 FPS ones.
 */
public final class TwitchVariants {

    /** Twitch's name for its source rendition. */
    public static final String SOURCE = "chunked";

    /**
     * Highest frame rate the rank still favours. A small tolerance above 30 keeps renditions
     * reporting slightly more than 30 FPS while letting true 60 FPS variants lose.
     */
    static final double PREFERRED_MAX_FRAME_RATE = 30.5;

    /**
     * One rendition line of a master playlist: its name, picture size, frame rate, codecs and
     * URI. {@linkplain #hasPicture() No picture} means the line lacks a usable
     * {@code RESOLUTION}.
     */
    public record Variant(String name, int width, int height, double frameRate, String codecs, String uri) {

        /** Whether this rendition has a usable picture ({@code RESOLUTION} present). */
        public boolean hasPicture() {
            // variant() zeroes width and height together whenever either is missing, unparseable
            // or not positive, so height alone decides.
            return height > 0;
        }

        /** Whether the {@code CODECS} list names H.264. */
        public boolean isH264() {
            for (String codec : codecs.split(",")) {
                // Entries such as " AVC1.4D401F" match after strip and lowercasing. An empty
                // CODECS splits into one empty entry, so it never counts as H.264.
                if (codec.strip().toLowerCase(Locale.ROOT).startsWith("avc1")) {
                    return true;
                }
            }
            return false;
        }

        /** Whether this is Twitch's source rendition, {@code chunked}. */
        public boolean isSource() {
            return SOURCE.equals(name);
        }
    }

    private TwitchVariants() {
    }

    /**
     * Reads the renditions out of a master playlist. {@code #EXT-X-STREAM-INF} marks a
     * rendition and its URI follows on the next non-blank line that is not a tag; all other
     * tags are ignored.
     */
    public static List<Variant> parse(String[] lines) {
        List<Variant> variants = new ArrayList<>();
        // Holds the attributes of the last STREAM-INF until its URI line. A second STREAM-INF
        // before any URI replaces the first.
        String pending = null;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pending = line.substring("#EXT-X-STREAM-INF:".length());
            } else if (!line.startsWith("#") && pending != null) {
                variants.add(variant(pending, line));
                pending = null;
            }
        }
        return variants;
    }

    /**
     * The rendition to relay among the H.264 renditions with a picture that fits
     * {@code maxHeight}. Ranks renditions at or below {@link #PREFERRED_MAX_FRAME_RATE} first,
     * then by picture height, then by lower frame rate, and on a full tie prefers a ladder
     * rendition over source.
     *
     * @return the rendition to select, or empty when nothing qualifies
     */
    public static Optional<Variant> choose(List<Variant> variants, int maxHeight) {
        // The frame-rate bucket outranks height, so with maxHeight 1080 a 720p30 rendition beats
        // 1080p60. A missing FRAME-RATE parses as 0, which sits in the preferred bucket and, at
        // equal height, beats 30 because lower frame rates rank higher.
        return variants.stream()
                .filter(v -> v.hasPicture() && v.isH264() && v.height() <= maxHeight)
                .max(Comparator
                        .comparingInt((Variant v) -> v.frameRate() <= PREFERRED_MAX_FRAME_RATE ? 1 : 0)
                        .thenComparingInt(Variant::height)
                        .thenComparingDouble(v -> -v.frameRate())
                        .thenComparingInt(v -> v.isSource() ? 0 : 1));
    }

    /**
     * Missing attributes keep these defaults: no name, no picture, frame rate 0 and codecs that
     * are not H.264.
     */
    private static Variant variant(String attributes, String uri) {
        String name = "";
        int width = 0;
        int height = 0;
        double frameRate = 0;
        String codecs = "";
        for (String[] attribute : attributes(attributes)) {
            String value = attribute[1];
            switch (attribute[0]) {
                case "VIDEO" -> name = value;
                case "RESOLUTION" -> {
                    int x = value.indexOf('x');
                    // Needs at least one character before the first 'x'. "1280x720" gives 1280 by
                    // 720, while "x720" leaves the rendition without a picture.
                    if (x > 0) {
                        width = parseInt(value.substring(0, x));
                        height = parseInt(value.substring(x + 1));
                        if (width <= 0 || height <= 0) {
                            width = height = 0;
                        }
                    }
                }
                case "CODECS" -> codecs = value;
                case "FRAME-RATE" -> frameRate = parseDouble(value);
                default -> {
                }
            }
        }
        return new Variant(name, width, height, frameRate, codecs, uri);
    }

    /** The {@code KEY=VALUE} pairs of an attribute list, quoted values kept whole over commas. */
    private static List<String[]> attributes(String text) {
        List<String[]> pairs = new ArrayList<>();
        int i = 0;
        // Ends at the first stretch of text that has no '=' after it.
        while (i < text.length()) {
            int equals = text.indexOf('=', i);
            if (equals < 0) {
                break;
            }
            String key = text.substring(i, equals).strip();
            i = equals + 1;
            String value;
            // A quoted value runs to the closing quote, so CODECS="avc1.4D401F,mp4a.40.2" stays
            // one value. An unterminated quote takes the rest of the text.
            if (i < text.length() && text.charAt(i) == '"') {
                int close = text.indexOf('"', i + 1);
                if (close < 0) {
                    close = text.length();
                }
                value = text.substring(i + 1, close);
                i = close + 1;
            } else {
                int comma = text.indexOf(',', i);
                if (comma < 0) {
                    comma = text.length();
                }
                value = text.substring(i, comma).strip();
                // Left on the comma itself, so the search below finds this same comma. After a
                // quoted value, anything between the closing quote and the next comma is skipped.
                i = comma;
            }
            pairs.add(new String[]{key, value});
            i = text.indexOf(',', i);
            if (i < 0) {
                break;
            }
            // The next key starts after the comma.
            i++;
        }
        return pairs;
    }

    /** Zero for anything unparseable, which leaves the rendition without a usable picture. */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.strip());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Zero for anything unparseable, non-finite or not positive. */
    private static double parseDouble(String text) {
        try {
            double value = Double.parseDouble(text.strip());
            return Double.isFinite(value) && value > 0 ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
