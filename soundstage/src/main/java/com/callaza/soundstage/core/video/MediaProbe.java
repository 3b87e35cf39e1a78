package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What ffprobe found in a media file: how long it runs, its audio tracks and subtitles, and (when
 * it carries a picture) the picture's size, frame rate and colour.
 *
 * <p>Every audio track is kept, grouped into {@link AudioEntry entries}: {@link #sound()} picks the
 * one to hear while {@link #audioChoices()} offers them all. {@link AudioEntry#key}s are built from
 * ffmpeg's stream index, so a key chosen through {@link #withAudio} keeps naming the same track.
 */
public record MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
                         double videoFrameRate, List<Sound> sounds, VideoColour colour, boolean surround,
                         List<Subtitle> subtitles, int videoWidth, String audioKey) {

    /** The sentinel for streams ffprobe could not give a usable duration for. */
    public static final long UNKNOWN_DURATION = Long.MAX_VALUE;

    /** Subtitle codecs that are text. */
    private static final Set<String> TEXT_CODECS = Set.of("subrip", "ass", "ssa", "mov_text", "webvtt", "text");

    public MediaProbe {
        // List.copyOf throws on a null list or a null element, so sounds must be non-null.
        // Subtitles may be null and become empty.
        sounds = List.copyOf(sounds);
        subtitles = subtitles == null ? List.of() : List.copyOf(subtitles);
        colour = colour == null ? VideoColour.UNSTATED : colour;
    }

    /** No audio track chosen. */
    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
            double videoFrameRate, List<Sound> sounds, VideoColour colour, boolean surround,
            List<Subtitle> subtitles, int videoWidth) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles,
                videoWidth, null);
    }

    /** No picture width known. */
    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
            double videoFrameRate, List<Sound> sounds, VideoColour colour, boolean surround,
            List<Subtitle> subtitles) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles, 0);
    }

    /** Without surround. */
    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
            double videoFrameRate, List<Sound> sounds, VideoColour colour, List<Subtitle> subtitles) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, false, subtitles);
    }

    /** Without surround or subtitles. */
    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
            double videoFrameRate, List<Sound> sounds, VideoColour colour) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, false, List.of());
    }

    /** Without a stated colour. */
    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
            double videoFrameRate, List<Sound> sounds) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, VideoColour.UNSTATED);
    }

    /** Without audio tracks. */
    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
            double videoFrameRate) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, List.of());
    }

    /** The picture's width in pixels; a probe without one assumes 16:9 at its height. */
    public int pictureWidth() {
        return videoWidth > 0 ? videoWidth : PictureSize.sixteenByNineWidth(videoHeight);
    }

    /** This probe with its surround flag raised. */
    public MediaProbe withSurround() {
        return new MediaProbe(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, true, subtitles, videoWidth, audioKey);
    }

    /** This probe stripped of its picture. */
    public MediaProbe withoutPicture() {
        // Audio, subtitles and the chosen key are kept. The colour goes back to UNSTATED, since it
        // describes the picture.
        return new MediaProbe(durationMillis, hasAudio, false, 0, 0.0, sounds, VideoColour.UNSTATED, surround, subtitles, 0, audioKey);
    }

    /** This probe with the audio entry of the given key chosen. */
    public MediaProbe withAudio(String key) {
        return new MediaProbe(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles, videoWidth, key);
    }

    /** The stereo track of the played entry; absent without audio tracks. */
    public Optional<Sound> sound() {
        return playedEntry().flatMap(AudioEntry::stereo);
    }

    /** The surround track of the played entry, if it has one. */
    public Optional<Sound> surroundSound() {
        return playedEntry().flatMap(AudioEntry::surround);
    }

    /**
     * The tracks in stream order, grouped by kind, language and (for commentary and description)
     * title: tracks differing only in channel layout share one entry.
     */
    public List<AudioEntry> audioEntries() {
        // Entries are rebuilt on every call, and nothing is cached.
        Map<String, List<Sound>> groups = new LinkedHashMap<>();
        for (Sound sound : sounds) {
            // LinkedHashMap keeps the order in which each group first appears, so entries follow
            // the stream order of their first track. For example, English main tracks at index 1
            // (2 ch) and index 2 (6 ch) form one entry "a:1". stereo() then gives index 1, and
            // surround() gives index 2.
            groups.computeIfAbsent(entryOf(sound), k -> new java.util.ArrayList<>()).add(sound);
        }
        List<AudioEntry> entries = new java.util.ArrayList<>(groups.size());
        for (List<Sound> group : groups.values()) {
            Sound first = group.get(0);
            entries.add(new AudioEntry("a:" + first.index(),
                    AudioChoice.mediaLabel(first.language(), first.title(), first.kind()),
                    first.language(), first.kind(), group));
        }
        return entries;
    }

    /**
     * The entries as offered to choose from. An entry is per-track when it is not main audio or
     * has no language tag; the original entry is marked.
     */
    public List<AudioChoice.Entry> audioChoices() {
        List<AudioEntry> entries = audioEntries();
        if (entries.isEmpty()) {
            return List.of();
        }
        AudioEntry original = original(entries);
        List<AudioChoice.Entry> choices = new java.util.ArrayList<>(entries.size());
        for (AudioEntry entry : entries) {
            String language = AudioChoice.languageTag(entry.language());
            boolean perTrack = entry.kind() != AudioChoice.Kind.MAIN || language == null;
            choices.add(new AudioChoice.Entry(entry.key(), entry.label(),
                    language, perTrack, entry == original));
        }
        return choices;
    }

    /** The main entry holding a default track, else the first main entry, else the first entry. */
    private static AudioEntry original(List<AudioEntry> entries) {
        for (AudioEntry entry : entries) {
            if (entry.kind() == AudioChoice.Kind.MAIN
                    && entry.sounds().stream().anyMatch(Sound::isDefault)) {
                return entry;
            }
        }
        for (AudioEntry entry : entries) {
            if (entry.kind() == AudioChoice.Kind.MAIN) {
                return entry;
            }
        }
        return entries.get(0);
    }

    /** The entry whose key was chosen, else the original one. */
    private Optional<AudioEntry> playedEntry() {
        List<AudioEntry> entries = audioEntries();
        if (entries.isEmpty()) {
            return Optional.empty();
        }
        // A null key, or one that names no entry, falls back to the original entry.
        if (audioKey != null) {
            for (AudioEntry entry : entries) {
                if (entry.key().equals(audioKey)) {
                    return Optional.of(entry);
                }
            }
        }
        return Optional.of(original(entries));
    }

    /** The grouping key: kind, normalized language and region, and the title of a non-main track. */
    private static String entryOf(Sound sound) {
        String language = LanguageMatch.language(sound.language());
        String region = language == null ? null : LanguageMatch.region(sound.language());
        String spoken = language == null ? "" : region == null ? language : language + "-" + region;
        // Commentary and description tracks with different titles get entries of their own.
        String title = sound.kind() != AudioChoice.Kind.MAIN && sound.title() != null
                ? sound.title().strip().toLowerCase(java.util.Locale.ROOT) : "";
        // The "\0" between parts keeps one part from running into the next. Tracks with no
        // recognised language all share "", so the untagged tracks of one kind form a single
        // entry. Main tracks with different titles stay together.
        return sound.kind() + "\0" + spoken + "\0" + title;
    }

    /**
     * One offered audio entry and the tracks in it. The {@code key} is {@code a:<stream index>}
     * of its first track.
     */
    public record AudioEntry(String key, String label, String language, AudioChoice.Kind kind,
                             List<Sound> sounds) {

        public AudioEntry {
            sounds = List.copyOf(sounds);
        }

        Optional<Sound> stereo() {
            for (Sound sound : sounds) {
                // This needs exactly two channels, so a mono or 6-channel track is not taken as
                // stereo here.
                if (sound.channels() == 2) {
                    return Optional.of(sound);
                }
            }
            // No stereo track: the default one, else the first.
            for (Sound sound : sounds) {
                if (sound.isDefault()) {
                    return Optional.of(sound);
                }
            }
            // Entries built by audioEntries always hold at least one track, so get(0) finds one
            // there.
            return Optional.of(sounds.get(0));
        }

        Optional<Sound> surround() {
            for (Sound sound : sounds) {
                // Six channels or more count as surround, as with 5.1 and 7.1.
                if (sound.channels() >= 6) {
                    return Optional.of(sound);
                }
            }
            return Optional.empty();
        }
    }

    /** A language tag lowercased and stripped; null when blank or undetermined. */
    private static String languageKey(String language) {
        if (language == null || language.isBlank()) {
            return null;
        }
        String key = language.strip().toLowerCase(java.util.Locale.ROOT);
        // An undetermined label is not a language the file speaks.
        return key.equals("und") ? null : key;
    }

    /**
     * The text subtitle to show: the first default among the non-forced ones (or among all when
     * every one is forced), else the best non-forced match for the player's language.
     */
    public Optional<Subtitle> subtitle(String playerLanguage) {
        List<Subtitle> text = subtitles.stream().filter(Subtitle::isText).toList();
        if (text.isEmpty()) {
            return Optional.empty();
        }
        List<Subtitle> full = text.stream().filter(s -> !s.forced()).toList();
        // Forced subtitles are considered only when every text subtitle is forced.
        List<Subtitle> pool = full.isEmpty() ? text : full;

        Optional<Subtitle> flagged = pool.stream().filter(Subtitle::isDefault).findFirst();
        if (flagged.isPresent()) {
            return flagged;
        }
        // The language match looks only at non-forced subtitles, even when the default search
        // above had to fall back to forced ones.
        return LanguageMatch.best(playerLanguage, full, Subtitle::language);
    }

    /** The subtitle to show without a player language. */
    public Optional<Subtitle> subtitle() { return subtitle(null); }

    /** Every text subtitle the file carries, in stream order. */
    public List<Subtitle> textSubtitles() {
        return subtitles.stream().filter(Subtitle::isText).toList();
    }

    /** Whether the file has subtitles and none of them is text. */
    public boolean hasOnlyImageSubtitles() {
        return !subtitles.isEmpty() && subtitles.stream().noneMatch(Subtitle::isText);
    }

    /**
     * One audio stream as ffprobe names it: its index, channel count, tags and dispositions.
     * Missing tags stay null.
     */
    public record Sound(int index, int channels, String language, boolean isDefault, String title,
                        boolean commentary, boolean description) {

        /** Untitled, neither commentary nor description. */
        public Sound(int index, int channels, String language, boolean isDefault) {
            this(index, channels, language, isDefault, null, false, false);
        }

        public AudioChoice.Kind kind() {
            return commentary ? AudioChoice.Kind.COMMENTARY
                    : description ? AudioChoice.Kind.DESCRIPTION : AudioChoice.Kind.MAIN;
        }
    }

    /**
     * One subtitle stream as ffprobe names it: its index, codec, tags and dispositions. Missing
     * tags stay null.
     */
    public record Subtitle(int index, String codec, String language, boolean isDefault, boolean forced,
                           String title) {

        public Subtitle(int index, String codec, String language, boolean isDefault, boolean forced) {
            this(index, codec, language, isDefault, forced, null);
        }

        String languageKey() {
            return MediaProbe.languageKey(language);
        }

        public boolean isText() {
            // Codec names are matched in lowercase. A null codec is never text.
            return TEXT_CODECS.contains(codec == null ? "" : codec.toLowerCase(java.util.Locale.ROOT));
        }
    }

    /**
     * The ffprobe command for the fields {@link #parse} reads: the duration, and per stream its
     * kind, codec, size, frame rates, channels, colour, tags, dispositions and Dolby Vision side data.
     */
    public static List<String> command(String ffprobe, String input) {
        // -v error limits ffprobe's output to errors, and -protocol_whitelist file restricts it to
        // local files. These entries must cover every field that parse and colourOf read. A field
        // left out comes back missing and takes the default given to asInt or stays null.
        return List.of(ffprobe, "-v", "error", "-protocol_whitelist", "file",
                "-print_format", "json",
                "-show_entries", "format=duration:stream=index,codec_type,codec_name,width,height,"
                        + "avg_frame_rate,r_frame_rate,channels,"
                        + "color_transfer,color_primaries,color_space,color_range:"
                        + "stream_tags=language,title:"
                        + "stream_disposition=attached_pic,default,forced,comment,visual_impaired:"
                        + "stream_side_data=side_data_type,dv_profile,"
                        + "dv_bl_signal_compatibility_id",
                input);
    }

    /** Reads ffprobe's JSON; an answer that is not an object is an error. */
    public static MediaProbe parse(String json) throws IOException {
        JsonBrowser root = JsonBrowser.parse(json);
        // Arrays and bare values are refused along with a null parse.
        if (root == null || !root.isMap()) {
            throw new IOException("ffprobe's answer is not a JSON object");
        }
        boolean hasAudio = false;
        JsonBrowser video = null;
        List<Sound> sounds = new java.util.ArrayList<>();
        List<Subtitle> subtitles = new java.util.ArrayList<>();
        boolean describedAudio = true;
        for (JsonBrowser stream : root.get("streams").values()) {
            String type = stream.get("codec_type").safeText();
            if ("audio".equals(type)) {
                hasAudio = true;
                // A stream with no index to name it by cannot be chosen, so no tracks are kept.
                int index = stream.get("index").asInt(-1);
                if (index < 0) {
                    describedAudio = false;
                }
                JsonBrowser disposition = stream.get("disposition");
                sounds.add(new Sound(
                        index,
                        stream.get("channels").asInt(0),
                        stream.get("tags").get("language").text(),
                        disposition.get("default").asInt(0) == 1,
                        stream.get("tags").get("title").text(),
                        disposition.get("comment").asInt(0) == 1,
                        disposition.get("visual_impaired").asInt(0) == 1));
            } else if ("video".equals(type) && video == null) {
                video = stream; // the first video stream is the picture
            } else if ("subtitle".equals(type)) {
                subtitles.add(new Subtitle(
                        stream.get("index").asInt(-1),
                        stream.get("codec_name").text(),
                        stream.get("tags").get("language").text(),
                        stream.get("disposition").get("default").asInt(0) == 1,
                        stream.get("disposition").get("forced").asInt(0) == 1,
                        stream.get("tags").get("title").text()));
            }
        }
        // One audio stream without an index empties the whole track list, while hasAudio stays
        // true. The file still has sound, but no track can be chosen by key.
        if (!describedAudio) {
            sounds.clear();
        }
        // Only the first video stream is examined. If it is an attached picture, the probe has no
        // picture even when a later video stream is real.
        boolean hasVideo = video != null && video.get("disposition").get("attached_pic").asInt(0) == 0;
        if (!hasVideo) {
            // An attached cover is not a picture.
            return new MediaProbe(durationOf(root), hasAudio, false, 0, 0, sounds,
                    VideoColour.UNSTATED, subtitles);
        }
        // avg_frame_rate first; r_frame_rate when it gives none.
        double rate = rate(video.get("avg_frame_rate").safeText());
        // rate() returns 0 for anything unusable, so this also covers a malformed avg_frame_rate.
        if (rate <= 0) {
            rate = rate(video.get("r_frame_rate").safeText());
        }
        return new MediaProbe(durationOf(root), hasAudio, true,
                Math.max(0, video.get("height").asInt(0)), rate,
                sounds, colourOf(video), false, subtitles,
                Math.max(0, video.get("width").asInt(0)));
    }

    private static VideoColour colourOf(JsonBrowser video) {
        int profile = -1;
        int compatibility = -1;
        // Only the first Dolby Vision record counts. Without one, profile and compatibility stay
        // -1.
        for (JsonBrowser side : video.get("side_data_list").values()) {
            if ("DOVI configuration record".equals(side.get("side_data_type").safeText())) {
                profile = side.get("dv_profile").asInt(-1);
                compatibility = side.get("dv_bl_signal_compatibility_id").asInt(-1);
                break;
            }
        }
        return new VideoColour(
                video.get("color_transfer").text(),
                video.get("color_primaries").text(),
                video.get("color_space").text(),
                video.get("color_range").text(),
                profile, compatibility);
    }

    /** A duration that is not a positive finite second count is unknown. */
    private static long durationOf(JsonBrowser root) {
        String seconds = root.get("format").get("duration").safeText();
        try {
            double value = Double.parseDouble(seconds);
            // NaN fails value > 0, so it becomes unknown just like a zero or negative duration.
            if (value > 0 && !Double.isInfinite(value)) {
                // Example: "12.3456" seconds rounds to 12,346 ms.
                return Math.round(value * 1000);
            }
        } catch (NumberFormatException ignored) {
        }
        return UNKNOWN_DURATION;
    }

    /** A rate that is not a positive finite fraction is 0. */
    private static double rate(String fraction) {
        int slash = fraction.indexOf('/');
        if (slash < 0) {
            return 0;
        }
        try {
            double numerator = Double.parseDouble(fraction.substring(0, slash));
            double denominator = Double.parseDouble(fraction.substring(slash + 1));
            // Examples: "30000/1001" gives 29.97. "0/0" is NaN and "25/0" is infinite, so both
            // give 0. A bare "25" with no slash also gives 0.
            double rate = numerator / denominator;
            return rate > 0 && !Double.isInfinite(rate) ? rate : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
