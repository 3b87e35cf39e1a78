package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;

/**
 * Subtitle track-choice policy: pure functions over a track list in choice-key space plus the
 * remembered-choice store. A choice is an {@link Option#key()}; {@link #AUTO} is the undecided
 * default and {@link #OFF} the explicit "none".
 */
public final class SubtitleChoice {

    public static final String AUTO = "auto";
    public static final String OFF = "off";

    /**
     * One selectable track: its choice key and display label.
     */
    public record Option(String key, String label) {
    }

    private SubtitleChoice() {
    }

    /**
     * Resolves a remembered choice against the current tracks. {@code AUTO} (or null) resolves to
     * {@code autoKey} — {@code null} meaning none — and {@code OFF} to empty. A concrete key
     * resolves only while a track with that key is present; otherwise it also falls back to
     * {@code autoKey}.
     */
    public static Optional<String> resolve(String choice, List<Option> options, String autoKey) {
        // OFF is tested first so an explicit "off" never falls back to auto.
        if (OFF.equals(choice)) return Optional.empty();
        if (choice == null || AUTO.equals(choice)) return Optional.ofNullable(autoKey);
        // A key whose track has gone falls back to autoKey, not to off.
        return options.stream().anyMatch(o -> o.key().equals(choice))
                ? Optional.of(choice)
                : Optional.ofNullable(autoKey);
    }

    /**
     * The next stop in the cycle Auto → Off → the tracks in list order → Auto, from the current
     * choice. A key that matches no track moves to Auto.
     */
    public static String next(String current, List<Option> options) {
        // With tracks a and b: auto → off → a → b → auto. With no tracks: auto → off → auto.
        if (current == null || AUTO.equals(current)) return OFF;
        if (OFF.equals(current)) return options.isEmpty() ? AUTO : options.get(0).key();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).key().equals(current)) {
                return i + 1 < options.size() ? options.get(i + 1).key() : AUTO;
            }
        }
        return AUTO;
    }

    /** Human label for the current selection: "Off", the chosen track's label, or
     *  "Auto (label)" / "Auto (none)" naming what auto resolves to. */
    public static String describe(String choice, List<Option> options, String autoKey) {
        if (OFF.equals(choice)) return "Off";
        if (choice != null && !AUTO.equals(choice)) {
            Option chosen = options.stream().filter(o -> o.key().equals(choice)).findFirst().orElse(null);
            if (chosen != null) return chosen.label();
        }
        // If autoKey matches no option, the raw key is shown.
        return "Auto (" + (autoKey == null ? "none" : label(autoKey, options)) + ")";
    }

    private static String label(String key, List<Option> options) {
        return options.stream().filter(o -> o.key().equals(key)).findFirst()
                .map(Option::label).orElse(key);
    }

    /**
     * Track label from media-side metadata, as "English (title)" with the title folded in only when
     * it differs from the language name; a forced track gains ", forced".
     */
    public static String mediaLabel(String language, String title, boolean forced) {
        String name = languageName(language);
        StringBuilder label = new StringBuilder(name == null ? "Unknown language" : name);
        // The title is compared after strip, ignoring case: "eng" with title "English" gives
        // "English", while title "SDH" gives "English (SDH)".
        if (title != null && !title.isBlank() && (name == null || !title.strip().equalsIgnoreCase(name))) {
            label.append(" (").append(title.strip()).append(')');
        }
        if (forced) label.append(", forced");
        return label.toString();
    }

    /**
     * ISO-639-2 code → English name ("ger" → "German"), derived from the platform's ISO-639-1 list,
     * with the bibliographic codes patched in. Tags such as "ja-JP" resolve by their leading subtag.
     * Unknown codes yield null, which labels the track as an unknown language.
     */
    private static final Map<String, String> ISO3 = new HashMap<>();

    static {
        for (String two : Locale.getISOLanguages()) {
            Locale locale = new Locale(two);
            try {
                // getISO3Language throws MissingResourceException when a language has no
                // three-letter code.
                ISO3.put(locale.getISO3Language(), locale.getDisplayLanguage(Locale.ENGLISH));
            } catch (MissingResourceException ignored) {
                // No three-letter code for this language; it simply cannot be named by tag.
            }
        }
        // putIfAbsent adds the bibliographic variants without overriding names the loop already
        // stored.
        ISO3.putIfAbsent("ger", "German");
        ISO3.putIfAbsent("fre", "French");
        ISO3.putIfAbsent("dut", "Dutch");
        ISO3.putIfAbsent("chi", "Chinese");
        ISO3.putIfAbsent("cze", "Czech");
        ISO3.putIfAbsent("gre", "Greek");
        ISO3.putIfAbsent("per", "Persian");
        ISO3.putIfAbsent("rum", "Romanian");
        ISO3.putIfAbsent("slo", "Slovak");
        ISO3.putIfAbsent("ice", "Icelandic");
        ISO3.putIfAbsent("arm", "Armenian");
        ISO3.putIfAbsent("baq", "Basque");
        ISO3.putIfAbsent("geo", "Georgian");
        ISO3.putIfAbsent("mac", "Macedonian");
        ISO3.putIfAbsent("may", "Malay");
        ISO3.putIfAbsent("alb", "Albanian");
        ISO3.putIfAbsent("bur", "Burmese");
        ISO3.putIfAbsent("wel", "Welsh");
        ISO3.putIfAbsent("tib", "Tibetan");
    }

    static String languageName(String language) {
        if (language == null || language.isBlank()) return null;
        String tag = language.strip();
        // Splits on '-' or '_': "ja-JP" gives "ja" and "pt_BR" gives "pt".
        String base = tag.split("[-_]")[0].toLowerCase(Locale.ROOT);
        // "und" is the undetermined-language code and labels as unknown.
        if (base.equals("und")) return null;
        if (base.length() == 3) return ISO3.get(base);
        if (base.length() == 2) {
            String name = new Locale(base).getDisplayLanguage(Locale.ENGLISH);
            // The display name comes back as the code itself for unknown codes; that is treated as
            // no name.
            return name.isEmpty() || name.equalsIgnoreCase(base) ? null : name;
        }
        return null;
    }

    /** Remembers the user's non-auto subtitle choice per video key, so replays of the same video
     *  keep a deliberate "off" or pick instead of reverting to auto. Bounded (LRU) and
     *  synchronized. */
    public static final class Memory {

        private static final int CAPACITY = 256;

        /**
         * The access-order map (third argument true) makes reads refresh recency, so reads also
         * modify the map and need the synchronization. Past 256 entries the least recently used is
         * evicted.
         */
        private final Map<String, String> choices = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > CAPACITY;
            }
        };

        /** The remembered choice for {@code key}, defaulting to {@link #AUTO}. */
        public synchronized String get(String key) {
            return key == null ? AUTO : choices.getOrDefault(key, AUTO);
        }

        /** Stores {@code choice} for {@code key}; {@code AUTO} or null forgets instead of storing. */
        public synchronized void put(String key, String choice) {
            if (key == null) return;
            // Storing AUTO would only spend a slot, since a missing key already reads as AUTO.
            if (choice == null || AUTO.equals(choice)) {
                choices.remove(key);
            } else {
                choices.put(key, choice);
            }
        }
    }
}
