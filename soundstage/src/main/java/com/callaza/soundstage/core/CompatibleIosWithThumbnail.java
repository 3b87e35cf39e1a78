/*
 * Extends the iOS YouTube client to keep the caption and audio-track lists parsed from each
 * successful player response, in two least-recently-used maps of at most 64 videos each. Callers
 * can register callbacks for a video id, and each later response for that id passes them its audio
 * tracks. Search falls back to reading the element-renderer layout whenever the parent's parser
 * returns no tracks.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.YoutubeAudioTracks;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * iOS client that remembers the captions and audio tracks of recently loaded videos, and reads search
 * results from the element layout when the stock parser finds none.
 */
final class CompatibleIosWithThumbnail extends IosWithThumbnail implements YoutubeCaptions.Source, YoutubeAudioTracks.Source {
    /**
     * Access order is on, so each get or put makes a video the most recent. Once a put takes the
     * size to 65, the least recently used video is dropped. The synchronized wrapper guards single
     * calls made from different threads.
     */
    private final Map<String, List<YoutubeCaptions.Track>> captions = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<YoutubeCaptions.Track>> eldest) {
            return size() > REMEMBERED_VIDEOS;
        }
    });

    private static final int REMEMBERED_VIDEOS = 64;

    private final Map<String, List<YoutubeAudioTracks.Track>> audioTracks =
            Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<YoutubeAudioTracks.Track>> eldest) {
                    return size() > REMEMBERED_VIDEOS;
                }
            });

    /**
     * Callbacks per video id. This map has no size cap; an entry leaves only when its last
     * callback is removed.
     */
    private final Map<String, List<Consumer<List<YoutubeAudioTracks.Track>>>> watchers = new ConcurrentHashMap<>();

    @Override
    public List<YoutubeAudioTracks.Track> audioTracksOf(String videoId) {
        // Gives null for a video not remembered, unlike captionsOf, which gives an empty list. A
        // hit also refreshes the video's place in the eviction order.
        return audioTracks.get(videoId);
    }

    @Override
    public AutoCloseable whenSeen(String videoId, Consumer<List<YoutubeAudioTracks.Track>> seen) {
        // compute creates the list or appends to it atomically. The same consumer registered twice
        // is held, and called, twice.
        watchers.compute(videoId, (id, list) -> {
            List<Consumer<List<YoutubeAudioTracks.Track>>> target = list == null ? new CopyOnWriteArrayList<>() : list;
            target.add(seen);
            return target;
        });
        // Closing the handle removes one registration and drops the key once the list is empty. A
        // second close finds nothing to remove and changes nothing.
        return () -> watchers.computeIfPresent(videoId, (id, list) -> {
            list.remove(seen);
            return list.isEmpty() ? null : list;
        });
    }

    @Override
    protected JsonBrowser loadTrackInfoFromInnertube(YoutubeAudioSourceManager source, HttpInterface httpInterface,
                                                    String videoId, Client.PlayabilityStatus statusToBeFulfilled, boolean validatePlayabilityStatus)
            throws CannotBeLoaded, IOException {
        JsonBrowser json = super.loadTrackInfoFromInnertube(source, httpInterface, videoId, statusToBeFulfilled, validatePlayabilityStatus);
        // Nothing is stored and no callback runs when the parent throws, returns null, or the
        // video id is null.
        if (json != null && videoId != null) {
            // Remember what the response lists and tell whoever waits on this video
            captions.put(videoId, YoutubeCaptions.tracksIn(json));
            List<YoutubeAudioTracks.Track> tracks = YoutubeAudioTracks.tracksIn(json);
            audioTracks.put(videoId, tracks);
            // Callbacks run on the loading thread after both puts, so audioTracksOf already
            // returns the new list from inside a callback. The copy-on-write list lets a callback
            // close its own handle mid-loop.
            List<Consumer<List<YoutubeAudioTracks.Track>>> waiting = watchers.get(videoId);
            if (waiting != null) {
                for (Consumer<List<YoutubeAudioTracks.Track>> fn : waiting) fn.accept(tracks);
            }
        }
        return json;
    }

    @Override
    public List<YoutubeCaptions.Track> captionsOf(String videoId) {
        List<YoutubeCaptions.Track> known = captions.get(videoId);
        return known == null ? List.of() : known;
    }

    /**
     * When the stock parser finds nothing, the results are read from the element layout instead.
     * Entries without a video id, title or duration are skipped.
     */
    @Override
    protected List<AudioTrack> extractSearchResults(YoutubeAudioSourceManager source, JsonBrowser json) {
        List<AudioTrack> vanilla = super.extractSearchResults(source, json);
        // A non-empty result from the stock parser is returned unchanged, so the element layout is
        // read only as a fallback.
        if (!vanilla.isEmpty()) return vanilla;
        List<AudioTrack> results = new ArrayList<>();
        for (SearchEntry entry : extractElementSearchEntries(json)) {
            // The fields go, in order, to title, author, length, identifier, non-stream flag,
            // watch URL built from the id, artwork and a null ISRC.
            AudioTrackInfo trackInfo = new AudioTrackInfo(
                    entry.title(),
                    entry.author(),
                    entry.durationMillis(),
                    entry.videoId(),
                    false,
                    "https://www.youtube.com/watch?v=" + entry.videoId(),
                    entry.thumbnailUrl(),
                    null);

            results.add(source.buildAudioTrack(trackInfo));
        }
        return results;
    }

    static List<SearchEntry> extractElementSearchEntries(JsonBrowser json) {
        List<SearchEntry> results = new ArrayList<>();
        // Walks each section of the section list, then each item in the section's item list, down
        // to the compact video data.
        for (JsonBrowser content : json.get("contents").get("sectionListRenderer")
                .get("contents").values()) {
            for (JsonBrowser item : content.get("itemSectionRenderer").get("contents").values()) {
                JsonBrowser video = item.get("elementRenderer").get("newElement").get("type").get("componentType")
                        .get("model").get("compactVideoModel").get("compactVideoData");
                JsonBrowser data = video.get("videoData");
                // Items that carry no videoData are skipped before any field is read.
                if (data.isNull()) continue;
                // The path through the co-watch wrapper is tried first, then the plain watch
                // endpoint.
                String videoId = firstText(video,
                        new String[] {"onTap", "innertubeCommand", "coWatchWatchEndpointWrapperCommand", "watchEndpoint", "watchEndpoint", "videoId"},
                        new String[] {"onTap", "innertubeCommand", "watchEndpoint", "videoId"});
                String videoTitle = data.get("metadata").get("title").text();
                String videoAuthor = data.get("metadata").get("byline").text();
                String duration = data.get("thumbnail").get("timestampText").text();
                // An entry needs an id, a title and a duration text. A missing or blank author
                // becomes "Unknown artist" instead of dropping the entry.
                if (videoId != null && videoTitle != null && duration != null) {
                    if (videoAuthor == null || videoAuthor.isBlank()) videoAuthor = "Unknown artist";
                    String thumbnailUrl = null;
                    JsonBrowser sources = data.get("thumbnail").get("image").get("sources");
                    // Each source with a URL overwrites the last, so the thumbnail is the last URL
                    // listed.
                    for (JsonBrowser t : sources.values()) {
                        String url = t.get("url").text();
                        if (url != null) thumbnailUrl = url;
                    }
                    results.add(new SearchEntry(
                            videoId,
                            videoTitle,
                            videoAuthor,
                            DataFormatTools.durationTextToMillis(duration),
                            thumbnailUrl));
                }
            }
        }
        return results;
    }

    /**
     * Returns the text at the end of the first path that has any. If the first path ends in
     * nothing, the second is tried, and null comes back when none has text.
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

    /**
     * One parsed search hit, with the duration already in milliseconds and a thumbnail URL that
     * may be null.
     */
    record SearchEntry(String videoId, String title, String author, long durationMillis, String thumbnailUrl) {}
}
