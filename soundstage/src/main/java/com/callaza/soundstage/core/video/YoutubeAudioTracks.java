package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.lavalink.youtube.track.format.StreamFormat;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Which audio languages a YouTube video carries, read from the {@code xtags} of its stream URLs,
 * and which choice addresses each.
 */
public final class YoutubeAudioTracks {
    /** Accessibility tracks, and the only ones worth offering without a language label. */
    public static final String DESCRIPTIVE = "descriptive";

    /**
     * @param id       YouTube's own identifier for the audio track
     * @param language the language from the stream's {@code xtags}
     * @param content  {@value #DESCRIPTIVE} for the accessibility track
     * @param original whether YouTube marks it as the default audio track
     */
    public record Track(String id, String language, String label, String content, boolean original) {
        /** The choice's id for this track. */
        public String key() {
            // The "yt:" prefix keeps these keys apart from other choice ids.
            return "yt:" + id;
        }

        public boolean descriptive() {
            // Null-safe when content is null.
            return DESCRIPTIVE.equals(content);
        }
    }

    public record Tags(String language, String content) {
    }

    /** Where the audio tracks of a YouTube video become known. */
    public interface Source {
        /** The tracks known for a video. */
        List<Track> audioTracksOf(String videoId);

        /** Calls back when the video's tracks are seen; closing the result stops it. */
        AutoCloseable whenSeen(String videoId, Consumer<List<Track>> changed);
    }

    private YoutubeAudioTracks() {
    }

    /**
     * The audio tracks in a player response, defaults first. Formats without {@code xtags} are
     * skipped; a response of an unexpected shape gives none.
     */
    public static List<Track> tracksIn(JsonBrowser playerResponse) {
        // Keyed by track id: the first format seen for an id wins, and arrival order is kept.
        Map<String, Track> seen = new LinkedHashMap<>();
        try {
            for (JsonBrowser format : playerResponse.get("streamingData").get("adaptiveFormats").values()) {
                JsonBrowser lane = format.get("audioTrack");
                String id = lane.get("id").text();
                // Formats without an audio track id, and repeat ids, are skipped.
                if (id == null || seen.containsKey(id)) continue;
                // The same derivation as tagsOf(StreamFormat), so the list and the selection agree.
                Tags tags = tagsOf(format.get("url").text());
                // Skipped when xtags is missing or lacks lang or acont.
                if (tags == null) continue;
                // Without a display name, the id serves as the label.
                String name = lane.get("displayName").text();
                seen.put(id, new Track(id, tags.language(), name == null ? id : name,
                        tags.content(), lane.get("audioIsDefault").asBoolean(false)));
            }
        } catch (RuntimeException shapeChanged) {
            // Any shape error discards the whole list, not just the formats read so far.
            return List.of();
        }
        // Defaults first, whatever order they came in.
        List<Track> tracks = new ArrayList<>();
        for (Track track : seen.values()) if (track.original()) tracks.add(track);
        for (Track track : seen.values()) if (!track.original()) tracks.add(track);
        // Order within each group is kept; the result is unmodifiable.
        return List.copyOf(tracks);
    }

    /** The tags on a stream's url, from the raw serialised query string. */
    public static Tags tagsOf(StreamFormat format) {
        URI url = format.getUrl();
        // getQuery would decode the escapes, so a separator inside the tags could look like a
        // parameter boundary; the raw query keeps them intact.
        return url == null ? null : tagsOf(url.getRawQuery() == null ? null : '?' + url.getRawQuery());
    }

    static Tags tagsOf(String url) {
        if (url == null) return null;
        int query = url.indexOf('?');
        if (query < 0) return null;
        // Split before decoding, so an escaped '&' inside xtags stays within the parameter. Only
        // the first xtags parameter counts.
        for (String parameter : url.substring(query + 1).split("&")) {
            if (!parameter.startsWith("xtags=")) continue;
            // For example, "acont%3Doriginal%3Alang%3Den" decodes to "acont=original:lang=en",
            // giving content "original" and language "en". URLDecoder also turns '+' into a space.
            String tags = URLDecoder.decode(parameter.substring("xtags=".length()), StandardCharsets.UTF_8);
            String language = null;
            String content = null;
            for (String tag : tags.split(":")) {
                int equals = tag.indexOf('=');
                // Skips tags with no '=' or an empty name.
                if (equals <= 0) continue;
                String name = tag.substring(0, equals);
                if (name.equals("lang")) language = tag.substring(equals + 1);
                if (name.equals("acont")) content = tag.substring(equals + 1);
            }
            // Both tags are required; one alone gives null.
            return language != null && content != null ? new Tags(language, content) : null;
        }
        return null;
    }

    /** Whether a format carries the track's language and content. */
    public static boolean carries(StreamFormat format, Track track) {
        Tags tags = tagsOf(format);
        // Matched on language and content, not on the track id.
        return tags != null && tags.language().equals(track.language())
                && tags.content().equals(track.content());
    }

    /** The choices for the tracks, in their order. */
    public static List<AudioChoice.Entry> choices(List<Track> tracks) {
        List<AudioChoice.Entry> entries = new ArrayList<>(tracks.size());
        for (Track track : tracks) {
            String code = AudioChoice.languageTag(track.language());
            entries.add(new AudioChoice.Entry(track.key(), track.label(), code,
                    track.descriptive() || code == null, track.original()));
        }
        return entries;
    }

    public static Optional<Track> byKey(List<Track> tracks, String key) {
        // The first track with the key wins.
        for (Track track : tracks) if (track.key().equals(key)) return Optional.of(track);
        return Optional.empty();
    }
}
