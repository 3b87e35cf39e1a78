package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio-track choice model: the entries the producer advertises, the resolution of the
 * viewer's language or pinned track to one of them, and the offer shown to the viewer.
 *
 * <p>A choice is either a <em>language</em> choice, keyed {@code lang:<tag>}, or a
 * <em>per-track</em> choice naming the one track the viewer pinned.</p>
 */
public final class AudioChoice {

    /** The key prefix of a language choice. */
    public static final String LANGUAGE = "lang:";

    /** The sentinel "follow the original" choice. */
    public static final String DEFAULT = "default";

    /** The label of a track with no recognised language. */
    public static final String UNLABELLED = "Unlabelled";

    private AudioChoice() {
    }

    /**
     * One advertised track. {@code perTrack} marks a choice of this one track rather than of
     * its language; {@code original} marks the track {@link #DEFAULT} falls back to.
     */
    public record Entry(String key, String label, String language, boolean perTrack, boolean original) {

        /**
         * The key this entry is offered under: a per-track entry keeps its own key, a
         * language entry is offered as {@code "lang:" + language}.
         */
        public String choiceKey() {
            // Language entries sharing a language share one key, so offer lists them once under
            // the first entry's label.
            return this.perTrack ? this.key : LANGUAGE + this.language;
        }
    }

    /** One choice the viewer can pick, with its label. */
    public record Option(String key, String label) {
    }

    /**
     * What the entries were resolved to. {@code options} is offered as is; {@code selected}
     * is the applied choice ({@link #DEFAULT} when {@code null}); {@code defaultLabel} labels
     * the original track; {@code missingLanguage} labels the viewer's language when no
     * playback track speaks it, else {@code null}.
     */
    public record Offer(List<Option> options, String selected, String defaultLabel, String missingLanguage) {

        public Offer {
            options = List.copyOf(options);
            // Normalising null here lets shown() and accepts() compare without null checks.
            selected = selected == null ? DEFAULT : selected;
        }

        /**
         * Whether the choice is worth showing: more than one option, or a selected language
         * choice.
         */
        public boolean shown() {
            // A lone option is still shown when a language is selected, as when no track speaks
            // it.
            return this.options.size() > 1 || this.selected.startsWith(LANGUAGE);
        }
    }

    /**
     * The key of the track to play: the pinned per-track entry when one matches, else the
     * entry speaking the preferred language, else the original.
     *
     * @return the track key, or {@code null} when nothing is advertised
     */
    public static String resolve(final List<Entry> entries, final String preferred, final String pinned) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Only per-track entries can be pinned; a pin matching a language entry's key falls
        // through to the language.
        if (pinned != null) {
            for (final Entry entry : entries) {
                if (entry.perTrack() && entry.key().equals(pinned)) {
                    return entry.key();
                }
            }
        }
        final Entry spoken = spoken(entries, preferred);
        // original never returns null for a non-empty list, which the guard above ensures.
        return spoken != null ? spoken.key() : original(entries).key();
    }

    /**
     * The original track — the entry marked {@code original}, else the first language entry,
     * else the first entry.
     */
    public static Entry original(final List<Entry> entries) {
        for (final Entry entry : entries) {
            if (entry.original()) {
                return entry;
            }
        }
        for (final Entry entry : entries) {
            if (!entry.perTrack()) {
                return entry;
            }
        }
        // Callers must pass a non-empty list; resolve and offer guard this before calling.
        return entries.get(0);
    }

    /**
     * The language entry speaking {@code preferred} — exact tag first, then the same language
     * with another region — or {@code null}.
     */
    static Entry spoken(final List<Entry> entries, final String preferred) {
        if (preferred == null) {
            return null;
        }
        final String wanted = languageTag(preferred);
        if (wanted == null) {
            return null;
        }
        for (final Entry entry : entries) {
            // Exact match needs the entry's language stored in the normalised form languageTag
            // produces.
            if (!entry.perTrack() && wanted.equals(entry.language())) {
                return entry;
            }
        }
        for (final Entry entry : entries) {
            if (!entry.perTrack() && LanguageMatch.sameLanguage(entry.language(), wanted)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Builds the offer: a matching pinned per-track choice is selected; else, with no usable
     * preferred language, {@link #DEFAULT}; else the entry speaking it; else
     * {@code lang:<their language>} with that language named as missing.
     */
    public static Offer offer(final List<Entry> entries, final String preferred, final String pinned) {
        final List<Entry> known = entries == null ? List.of() : entries;
        final Map<String, Option> options = new LinkedHashMap<>();
        for (final Entry entry : known) {
            // putIfAbsent keeps the first label and the advertised order for a repeated key.
            options.putIfAbsent(entry.choiceKey(), new Option(entry.choiceKey(), entry.label()));
        }
        final String defaultLabel = known.isEmpty() ? null : original(known).label();
        if (pinned != null) {
            for (final Entry entry : known) {
                if (entry.perTrack() && entry.key().equals(pinned)) {
                    return new Offer(new ArrayList<>(options.values()), pinned, defaultLabel, null);
                }
            }
        }
        // offer normalises here, but resolve hands spoken the raw preferred value to normalise.
        final String wanted = languageTag(preferred);
        if (wanted == null) {
            return new Offer(new ArrayList<>(options.values()), DEFAULT, defaultLabel, null);
        }
        final Entry spoken = spoken(known, wanted);
        if (spoken != null) {
            return new Offer(new ArrayList<>(options.values()), spoken.choiceKey(), defaultLabel, null);
        }
        // No playback track speaks the viewer's language: select it anyway, but name the gap.
        return new Offer(new ArrayList<>(options.values()), LANGUAGE + wanted, defaultLabel, languageLabel(wanted));
    }

    /** Whether {@code key} is acceptable — {@link #DEFAULT}, the selected choice, or an offered one. */
    public static boolean accepts(final Offer offer, final String key) {
        if (offer == null || key == null) {
            return false;
        }
        // DEFAULT is always accepted, even though it is never among the offered options.
        if (key.equals(DEFAULT) || key.equals(offer.selected())) {
            return true;
        }
        for (final Option option : offer.options()) {
            if (option.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The label of an offered choice key, or the key itself when unknown. */
    public static String label(final String key, final List<Option> options) {
        for (final Option option : options) {
            if (option.key().equals(key)) {
                return option.label();
            }
        }
        return key;
    }

    /** The label of an advertised entry, or the key itself when unknown. */
    public static String labelOf(final String key, final List<Entry> entries) {
        for (final Entry entry : entries) {
            if (entry.key().equals(key)) {
                return entry.label();
            }
        }
        return key;
    }

    /**
     * The normalised tag for a raw BCP-47 tag — language plus any script and region subtags,
     * lower-cased — or {@code null} when blank or the language is not recognised.
     */
    public static String languageTag(final String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Both separators are accepted, so pt_BR and pt-BR split alike.
        final String[] subtags = raw.strip().split("[-_]");
        final String language = LanguageMatch.language(subtags[0]);
        if (language == null) {
            return null;
        }
        final StringBuilder tag = new StringBuilder(language);
        for (int i = 1; i < subtags.length; i++) {
            final String subtag = subtags[i];
            // Only script (four letters) and region (two letters or three digits) subtags survive;
            // e.g. es-419 keeps 419, and variants and extensions are dropped.
            final boolean script = subtag.length() == 4 && subtag.chars().allMatch(Character::isLetter);
            final boolean region = subtag.length() == 2 && subtag.chars().allMatch(Character::isLetter)
                    || subtag.length() == 3 && subtag.chars().allMatch(Character::isDigit);
            if (script || region) {
                tag.append('-').append(subtag.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return tag.toString();
    }

    /** The label for a tag — language name, region appended ({@code Português (BR)}). */
    public static String languageLabel(final String tag) {
        final String name = SubtitleChoice.languageName(tag);
        if (name == null) {
            // Null gives the same text as UNLABELLED; an unnamed tag is shown as given.
            return tag == null ? "Unlabelled" : tag;
        }
        final String region = LanguageMatch.region(tag);
        return region == null ? name : name + " (" + region.toUpperCase(java.util.Locale.ROOT) + ")";
    }

    /** What a track is: the main audio, a commentary, or an audio description. */
    public enum Kind {
        MAIN, COMMENTARY, DESCRIPTION
    }

    /**
     * The label for a track: its language first, then the kind for commentary and
     * description, then the title in parentheses for any track other than {@link Kind#MAIN}.
     */
    public static String mediaLabel(final String language, final String title, final Kind kind) {
        String base;
        if (SubtitleChoice.languageName(language) != null) {
            base = languageLabel(language);
        } else if (LanguageMatch.language(language) != null) {
            // A recognised but unnamed language is shown as the raw stripped input, not the
            // normalised tag.
            base = language.strip();
        } else {
            base = "Unlabelled";
        }

        if (kind == Kind.COMMENTARY) {
            base += ", commentary";
        }

        if (kind == Kind.DESCRIPTION) {
            base += ", audio description";
        }

        // A title never reaches a MAIN track's label, nor a null kind's.
        return kind != Kind.MAIN && title != null && !title.isBlank()
                ? base + " (" + title.strip() + ")" : base;
    }
}
