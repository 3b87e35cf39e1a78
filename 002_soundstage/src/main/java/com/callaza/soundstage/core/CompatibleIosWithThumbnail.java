/*
 * Extends the bundled iOS YouTube client in two ways. Every successful player lookup also extracts
 * the caption tracks from the same innertube response and keeps them in a small
 * least-recently-used map keyed by video id, which captionsOf later reads without another request.
 * Search first uses the inherited parser. Only when that finds nothing does it walk the
 * element-style result layout itself, turning each usable entry into a track through the source
 * manager.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.sedmelluq.discord.lavaplayer.tools.DataFormatTools;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.IosWithThumbnail;
import dev.lavalink.youtube.clients.skeleton.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The bundled iOS client, remembering captions per video and parsing element-style search results as a fallback. */
final class CompatibleIosWithThumbnail extends IosWithThumbnail implements YoutubeCaptions.Source {
    private static final int REMEMBERED_VIDEOS = 64;
    /**
     * The map is access-ordered, so both reads and writes move an entry to the young end; because
     * a get reorders entries, reads also go through the synchronized wrapper.
     */
    private final Map<String, List<YoutubeCaptions.Track>> captions =
            Collections.synchronizedMap(new LinkedHashMap<String, List<YoutubeCaptions.Track>>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<YoutubeCaptions.Track>> eldest) {
                    // This runs after each put, so the 65th distinct video evicts the one used
                    // least recently and at most 64 are kept.
                    return size() > REMEMBERED_VIDEOS;
                }
            });

    @Override protected JsonBrowser loadTrackInfoFromInnertube(YoutubeAudioSourceManager source,
            HttpInterface httpInterface, String videoId, Client.PlayabilityStatus status,
            boolean validate) throws CannotBeLoaded, IOException {
        JsonBrowser response = super.loadTrackInfoFromInnertube(source, httpInterface, videoId, status, validate);
        // A null response or a null id stores nothing; loading the same video again replaces its
        // earlier list.
        if (response != null && videoId != null) {
            captions.put(videoId, YoutubeCaptions.tracksIn(response));
        }
        return response;
    }

    @Override public List<YoutubeCaptions.Track> captionsOf(String videoId) {
        List<YoutubeCaptions.Track> tracks = captions.get(videoId);
        // Videos never loaded, or already evicted, give an empty list rather than null.
        return tracks == null ? List.of() : tracks;
    }

    @Override protected List<AudioTrack> extractSearchResults(YoutubeAudioSourceManager source,
                                                             JsonBrowser json) {
        List<AudioTrack> tracks = super.extractSearchResults(source, json);
        // The fallback runs only when the inherited parser found no tracks.
        if (!tracks.isEmpty()) return tracks;
        List<AudioTrack> compatible = new ArrayList<>();
        for (SearchEntry entry : extractElementSearchEntries(json)) {
            AudioTrackInfo info = new AudioTrackInfo(entry.title(), entry.author(),
                    entry.durationMillis(), entry.videoId(), false,
                    "https://www.youtube.com/watch?v=" + entry.videoId(), entry.thumbnailUrl(), null);
            compatible.add(source.buildAudioTrack(info));
        }
        return compatible;
    }

    /**
     * Each result item is reached through a fixed chain of keys. Items without videoData are
     * skipped, entries missing an id, title or duration text are dropped, and a missing or blank
     * author becomes a placeholder.
     */
    static List<SearchEntry> extractElementSearchEntries(JsonBrowser json) {
        List<SearchEntry> entries = new ArrayList<>();
        for (JsonBrowser section : json.get("contents").get("sectionListRenderer").get("contents").values()) {
            for (JsonBrowser item : section.get("itemSectionRenderer").get("contents").values()) {
                JsonBrowser data = item.get("elementRenderer").get("newElement").get("type")
                        .get("componentType").get("model").get("compactVideoModel").get("compactVideoData");
                JsonBrowser video = data.get("videoData");
                if (video.isNull()) continue;
                // Two layouts are tried in order: the co-watch wrapper path first, then a direct
                // watchEndpoint.
                String videoId = firstText(data,
                        new String[]{"onTap", "innertubeCommand", "coWatchWatchEndpointWrapperCommand",
                                             "watchEndpoint", "watchEndpoint", "videoId"},
                        new String[]{"onTap", "innertubeCommand", "watchEndpoint", "videoId"});
                String title = video.get("metadata").get("title").text();
                String author = video.get("metadata").get("byline").text();
                String durationText = video.get("thumbnail").get("timestampText").text();
                if (videoId == null || title == null || durationText == null) continue;
                if (author == null || author.isBlank()) author = "Unknown artist";
                String thumbnail = null;
                // The last source with a url wins, so the final listed entry's url is kept.
                for (JsonBrowser source : video.get("thumbnail").get("image").get("sources").values()) {
                    String candidate = source.get("url").text();
                    if (candidate != null) thumbnail = candidate;
                }
                // Parses colon-separated duration text, for example 3:25 becomes 205000 ms.
                long duration = DataFormatTools.durationTextToMillis(durationText);
                entries.add(new SearchEntry(videoId, title, author, duration, thumbnail));
            }
        }
        return entries;
    }

    /**
     * Returns the text at the first path that yields non-null text, or null when none does.
     */
    private static String firstText(JsonBrowser root, String[]... paths) {
        for (String[] path : paths) {
            JsonBrowser value = root;
            for (String key : path) value = value.get(key);
            String text = value.text();
            if (text != null) return text;
        }
        return null;
    }

    record SearchEntry(String videoId, String title, String author, long durationMillis,
                       String thumbnailUrl) {
    }
}
