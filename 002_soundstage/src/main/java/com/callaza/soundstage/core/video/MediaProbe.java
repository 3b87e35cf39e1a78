package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.RigFaults;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/// What ffprobe told us about a file: how long it lasts, whether it has audio and video, and its sound and subtitle
/// tracks.
public record MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate, List<Sound> sounds, VideoColour colour, boolean surround, List<Subtitle> subtitles) {
    /// The duration when ffprobe gave none, or none that is positive and finite.
    public static final long UNKNOWN_DURATION = Long.MAX_VALUE;

    /// What counts as words on the screen, as opposed to a bitmap of them.
    private static final Set<String> TEXT_CODECS = Set.of("subrip", "ass", "ssa", "mov_text", "webvtt", "text");

    public MediaProbe {
        // List.copyOf rejects a null list or null elements, so sounds must never be null.
        // Subtitles may be null and become empty.
        sounds = List.copyOf(sounds);
        subtitles = subtitles == null ? List.of() : List.copyOf(subtitles);

        // A null colour is normalised so callers never see one.
        colour = colour == null ? VideoColour.UNSTATED : colour;
    }

    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate, List<Sound> sounds, VideoColour colour) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, false, List.of());
    }

    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate, List<Sound> sounds, VideoColour colour, List<Subtitle> subtitles) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, false, subtitles);
    }

    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate, List<Sound> sounds) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, VideoColour.UNSTATED);
    }

    public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate) {
        this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, List.of());
    }

    /// A copy of this probe marked as surround.
    public MediaProbe withSurround() {
        // Surround is only set here, because every other constructor passes false.
        return new MediaProbe(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, true, subtitles);
    }

    /// The soundtrack worth playing, as chosen by [#choose(List)].
    public Optional<Sound> sound() {
        return choose(sounds);
    }

    /// The stripped, lower-cased language tag; null when blank or `und`.
    private static String languageKey(String language) {
        if (language == null || language.isBlank()) {
            return null;
        }

        String key = language.strip().toLowerCase(Locale.ROOT);

        // `und` is treated like a missing tag, so it matches untagged tracks in Objects.equals
        // comparisons.
        return key.equals("und") ? null : key;
    }

    /// The text subtitle track worth handing over: a default-flagged one among the non-forced tracks (or among all text
    /// tracks when every one is forced); failing that, the best language match for `playerLanguage` among the
    /// non-forced tracks.
    public Optional<Subtitle> subtitle(String playerLanguage) {
        // Image-based tracks are never offered; hasOnlyImageSubtitles reports that case.
        List<Subtitle> text = subtitles.stream().filter(Subtitle::isText).toList();
        if (text.isEmpty()) {
            return Optional.empty();
        }

        List<Subtitle> notForced = text.stream().filter(s -> !s.forced()).toList();
        // When every text track is forced, the forced ones are the candidates instead of nothing.
        List<Subtitle> candidates = notForced.isEmpty() ? text : notForced;
        Optional<Subtitle> flaggedDefault = candidates.stream().filter(Subtitle::isDefault).findFirst();
        if (flaggedDefault.isPresent()) {
            return flaggedDefault;
        }

        // Injected fault: take the first candidate without looking at languages
        if (RigFaults.on("subtitle-first-track")) {
            return Optional.of(candidates.get(0));
        }

        return LanguageMatch.best(playerLanguage, notForced, Subtitle::language);
    }

    public Optional<Subtitle> subtitle() {
        return subtitle(null);
    }

    /// Every text subtitle track.
    public List<Subtitle> textSubtitles() {
        return subtitles.stream().filter(Subtitle::isText).toList();
    }

    /// There are subtitle tracks, but none of them is text.
    public boolean hasOnlyImageSubtitles() {
        // With no subtitle tracks at all this is false.
        return !subtitles.isEmpty() && subtitles.stream().noneMatch(Subtitle::isText);
    }

    /// The track worth a surround decode: one with at least six channels in the same language as the main track (the
    /// default one, else the first), or nothing.
    public Optional<Sound> surroundSound() {
        if (sounds.isEmpty()) {
            return Optional.empty();
        }

        // Objects.equals lets two untagged tracks count as the same language.
        Sound main = sounds.stream().filter(Sound::isDefault).findFirst().orElse(sounds.get(0));
        String language = main.languageKey();

        // This may return the main track itself when it has six or more channels.
        return sounds.stream().filter(sound -> sound.channels() >= 6 && Objects.equals(sound.languageKey(), language)).findFirst();
    }

    /// The main track is the default-flagged one, else the first in file order. A stereo track in the main track's
    /// language is preferred; without one, the main track itself is played.
    static Optional<Sound> choose(List<Sound> sounds) {
        if (sounds.isEmpty()) {
            return Optional.empty();
        }

        Sound main = sounds.stream().filter(Sound::isDefault).findFirst().orElse(sounds.get(0));
        String language = main.languageKey();

        // Only exactly two channels counts as stereo. Without a match the main track is played
        // whatever its channel count.
        return Optional.of(sounds.stream().filter(sound -> sound.channels() == 2 && Objects.equals(sound.languageKey(), language)).findFirst().orElse(main));
    }

    public static List<String> command(String ffprobe, String input) {
        // The input path goes last, after every option.
        return List.of(ffprobe,
                "-v",
                "error",
                // `file` and nothing else: the probe never opens network protocols
                "-protocol_whitelist",
                "file",
                "-print_format",
                "json",
                "-show_entries",
                "format=duration"
                        + ":stream=index,codec_type,codec_name,height,avg_frame_rate,r_frame_rate,channels,color_transfer,color_primaries,color_space,color_range"
                        + ":stream_tags=language,title"
                        + ":stream_disposition=attached_pic,default,forced"
                        + ":stream_side_data=side_data_type,dv_profile,dv_bl_signal_compatibility_id",
                input);
    }

    /// Reads ffprobe's JSON answer. A missing or unusable duration comes back as [#UNKNOWN_DURATION].
    public static MediaProbe parse(String json) throws IOException {
        JsonBrowser root = JsonBrowser.parse(json);
        // Anything other than a JSON object is rejected before any field is read.
        if (root == null || !root.isMap()) {
            throw new IOException("ffprobe's answer is not a JSON object");
        }

        boolean audio = false;
        JsonBrowser video = null;
        List<Sound> sounds = new ArrayList<>();
        List<Subtitle> subtitles = new ArrayList<>();
        boolean described = true;
        for (JsonBrowser stream : root.get("streams").values()) {
            String type = stream.get("codec_type").safeText();
            if ("audio".equals(type)) {
                audio = true;

                // -1 marks a missing index, since real stream indices start at 0.
                int index = stream.get("index").asInt(-1);
                if (index < 0) {
                    // A track without an index cannot be selected, so no track list is offered at all
                    described = false;
                }

                sounds.add(new Sound(index,
                        stream.get("channels").asInt(0),
                        stream.get("tags").get("language").text(),
                        stream.get("disposition").get("default").asInt(0) == 1));
            } else if ("video".equals(type) && video == null) {
                video = stream;
            } else if ("subtitle".equals(type)) {
                subtitles.add(new Subtitle(stream.get("index").asInt(-1),
                        stream.get("codec_name").text(),
                        stream.get("tags").get("language").text(),
                        stream.get("disposition").get("default").asInt(0) == 1,
                        stream.get("disposition").get("forced").asInt(0) == 1,
                        stream.get("tags").get("title").text()));
            }
        }
        // One audio track without an index empties the whole list, so sound() is empty even though
        // hasAudio stays true.
        if (!described) {
            sounds.clear();
        }

        // An attached picture (cover art) is not video
        boolean hasVideo = video != null && video.get("disposition").get("attached_pic").asInt(0) == 0;
        if (!hasVideo) {
            // Without real video, height, rate and colour are left at their empty values, but the
            // audio and subtitle findings still count.
            return new MediaProbe(durationOf(root), audio, false, 0, 0, sounds, VideoColour.UNSTATED, subtitles);
        }

        double rate = rate(video.get("avg_frame_rate").safeText());
        // avg_frame_rate is tried first; rate() returns 0 when it is unusable, and only then is
        // r_frame_rate read.
        if (rate <= 0) {
            // Fall back to the stream's base frame rate
            rate = rate(video.get("r_frame_rate").safeText());
        }

        return new MediaProbe(durationOf(root),
                audio,
                true,
                Math.max(0, video.get("height").asInt(0)),
                rate,
                sounds,
                colourOf(video),
                subtitles);
    }

    /// The stream's colour tags, plus the Dolby Vision profile and compatibility id from its side data (-1 when absent).
    private static VideoColour colourOf(JsonBrowser video) {
        int profile = -1;
        int compatibility = -1;
        for (JsonBrowser side : video.get("side_data_list").values()) {
            if ("DOVI configuration record".equals(side.get("side_data_type").safeText())) {
                // Only the first DOVI record is read, and a missing field stays -1.
                profile = side.get("dv_profile").asInt(-1);
                compatibility = side.get("dv_bl_signal_compatibility_id").asInt(-1);
                break;
            }
        }
        return new VideoColour(video.get("color_transfer").text(),
                video.get("color_primaries").text(),
                video.get("color_space").text(),
                video.get("color_range").text(),
                profile,
                compatibility);
    }

    private static long durationOf(JsonBrowser root) {
        String seconds = root.get("format").get("duration").safeText();
        try {
            double value = Double.parseDouble(seconds);

            // The negated test also catches NaN, which fails every comparison. Zero, negative and
            // infinite durations all become UNKNOWN_DURATION rather than a length of zero.
            if ((!(value > 0) || Double.isInfinite(value))) {
                return UNKNOWN_DURATION;
            }

            // Seconds to milliseconds, rounded to the nearest: "12.3456" gives 12345.6, which
            // becomes 12346.
            return Math.round(value * 1_000);
        } catch (NumberFormatException unparsable) {
            return UNKNOWN_DURATION;
        }
    }

    /// ffprobe speaks in fractions, whether or not the speaker had a fraction in mind:
    /// `0/0` is how it says the file did not say.
    private static double rate(String fraction) {
        int slash = fraction.indexOf('/');
        // A bare number without a slash is treated as not stated.
        if (slash < 0) {
            return 0;
        }

        try {
            double numerator = Double.parseDouble(fraction.substring(0, slash));
            double denominator = Double.parseDouble(fraction.substring(slash + 1));

            double value = numerator / denominator;
            // "0/0" divides to NaN and "1/0" to infinity, and both come back as 0. "30000/1001"
            // gives about 29.97.
            return (value > 0 && !Double.isInfinite(value)) ? value : 0;
        } catch (NumberFormatException unparsable) {
            return 0;
        }
    }

    /// One soundtrack, as ffprobe describes it: its stream index, channel count, language tag and default flag.
    public record Sound(int index, int channels, String language, boolean isDefault) {
        String languageKey() {
            return MediaProbe.languageKey(language);
        }
    }

    /// One subtitle track, as ffprobe describes it: its stream index, codec, language tag, default and forced flags,
    /// and title tag.
    public record Subtitle(int index, String codec, String language, boolean isDefault, boolean forced, String title) {

        public Subtitle(int index, String codec, String language, boolean isDefault, boolean forced) {
            this(index, codec, language, isDefault, forced, null);
        }

        String languageKey() {
            return MediaProbe.languageKey(language);
        }

        public boolean isText() {
            // The codec name is lower-cased before lookup, and a null codec never counts as text.
            return TEXT_CODECS.contains(codec == null ? "" : codec.toLowerCase(Locale.ROOT));
        }
    }
}
