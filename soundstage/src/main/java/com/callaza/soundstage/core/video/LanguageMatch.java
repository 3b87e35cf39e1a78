package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.function.Function;

/**
 * Matching language tags and choosing among tagged candidates by the player's
 * language, and by its region when it names one.
 */
public final class LanguageMatch {

    private static final Map<String, String> THREE_TO_TWO;

    static {
        // Three-letter codes the JDK knows, mapped to their two-letter ones.
        var table = new HashMap<String, String>();
        for (var language : Locale.getISOLanguages()) {
            try {
                // getISO3Language throws MissingResourceException when it has no three-letter
                // code; that language is left out. The table then holds entries such as "deu" to
                // "de".
                table.put(new Locale(language).getISO3Language(), language);
            } catch (MissingResourceException e) {
                // No three-letter code is available for this language.
            }
        }
        // The ISO 639-2/B bibliographic codes, mapped to the same two letters.
        var aliases = new String[][] {
                {"ger", "de"}, {"fre", "fr"}, {"dut", "nl"}, {"chi", "zh"},
                {"cze", "cs"}, {"gre", "el"}, {"per", "fa"}, {"rum", "ro"},
                {"slo", "sk"}, {"ice", "is"}, {"arm", "hy"}, {"baq", "eu"},
                {"geo", "ka"}, {"mac", "mk"}, {"may", "ms"}, {"alb", "sq"},
                {"bur", "my"}, {"wel", "cy"}, {"tib", "bo"}, {"mao", "mi"}
        };
        for (var alias : aliases) {
            // An entry the JDK already supplied is kept; the aliases only add the bibliographic
            // spellings, so "ger" and "deu" both give "de".
            table.putIfAbsent(alias[0], alias[1]);
        }
        // The table cannot be changed after class initialisation, so concurrent reads need no
        // locking.
        THREE_TO_TWO = Map.copyOf(table);
    }

    private LanguageMatch() {
    }

    /**
     * The ISO 639-1 language of a tag, or {@code null} when the tag names none.
     *
     * @param tag a BCP 47 tag such as {@code en-GB} or {@code eng}
     * @return the two-letter language in lower case, or the tag's own
     *         language subtag when no two-letter code is known
     */
    public static String language(String tag) {
        if (tag == null || tag.isBlank()) return null;
        // Hyphen and underscore both separate, so "en_GB" and "en-GB" read alike.
        var subtags = tag.strip().split("[-_]");
        var language = subtags[0].toLowerCase(Locale.ROOT);
        // An empty first subtag, as in "-GB", names no language; und, mul and zxx are the ISO
        // 639-2 codes for undetermined, multiple and no linguistic content.
        if (language.isEmpty()
                || language.equals("und") || language.equals("mul")
                || language.equals("zxx")) return null;
        if (language.length() == 3) {
            // An unknown three-letter code is returned as it stands, so it matches only the same
            // code.
            return THREE_TO_TWO.getOrDefault(language, language);
        }
        return language;
    }

    /**
     * The regional subtag of a tag — the {@code gb} of {@code en-GB} — or
     * {@code null} when the tag carries none.
     *
     * <p>A script subtag ({@code Latn}) is not one.
     *
     * @param tag a BCP 47 tag
     * @return the region, in lower case
     */
    public static String region(String tag) {
        if (tag == null) return null;
        var subtags = tag.strip().split("[-_]");
        // The first subtag is the language and is never taken as a region.
        for (int i = 1; i < subtags.length; i++) {
            var subtag = subtags[i];
            // A region is two letters, or three digits as in "es-419"; a four-letter script is
            // passed over, so "zh-Hant-TW" gives "tw". The first one found is returned.
            if (subtag.length() == 2 || (subtag.length() == 3 && subtag.chars().allMatch(Character::isDigit))) {
                return subtag.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /**
     * Whether two tags name the same language.
     *
     * @param player the language the player asked for
     * @param track  the language a track is tagged with
     * @return {@code true} when both name the same one.
     */
    public static boolean sameLanguage(String player, String track) {
        var wanted = language(player);
        // Both tags are normalised first, so "eng" matches "en-US" and "ger" matches "de". A
        // player tag that names no language matches nothing.
        return wanted != null && wanted.equals(language(track));
    }

    /**
     * The best of the tracks tagged in the player's language: one tagged also
     * for its region, when the player named one, then any in the language.
     *
     * @param player   the language the player asked for
     * @param tracks   the tracks to choose among, in track order
     * @param tagOf    a track's language tag, or {@code null} when it has none
     * @param <T>      the track's description
     * @return the track, or empty when no track names the player's language
     */
    public static <T> Optional<T> best(String player, List<T> tracks, Function<T, String> tagOf) {
        // Without a player language no track is considered.
        if (language(player) == null) return Optional.empty();
        var wanted = region(player);
        T sameLanguage = null;
        for (var track : tracks) {
            var tag = tagOf.apply(track);
            if (!sameLanguage(player, tag)) continue;
            // The first track whose region also matches is returned at once. For example, a player
            // tag of "en-GB" with tracks "en-US", "en" and "en-GB" chooses the third track.
            if (wanted != null && wanted.equals(region(tag))) return Optional.of(track);
            // Otherwise the first track in the language, in track order, is kept as the fallback.
            if (sameLanguage == null) sameLanguage = track;
        }
        return Optional.ofNullable(sameLanguage);
    }
}
