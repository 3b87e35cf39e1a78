package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.Fmp4Init;
import com.callaza.soundstage.core.video.Fmp4ToTs;
import com.callaza.soundstage.core.video.TwitchVariants;
import com.sedmelluq.discord.lavaplayer.container.playlists.ExtendedM3uParser;
import com.sedmelluq.discord.lavaplayer.source.stream.M3uStreamSegmentUrlProvider;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamSegmentUrlProvider;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.CloseableHttpResponse;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TwitchStreamSegmentUrlProvider}, pointed at the rendition we want to
 * watch rather than the one LavaPlayer would choose for its own sound.
 * <p>
 * From the renditions LavaPlayer lists, the one chosen by {@link TwitchVariants}
 * for the asked height is kept. Segments served as fragmented MP4 are repackaged
 * as MPEG-TS with the init segment their playlist names.
 */
final class TwitchVariantSegmentUrlProvider extends TwitchStreamSegmentUrlProvider {

    /** No picture: LavaPlayer's own rendition choice. */
    static final int SOUND_ONLY = 0;

    private static final int MAX_INIT_BYTES = 1024 * 1024;
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private final String channel;
    private final int maxHeight;

    /** The rendition we mean to watch, remembered so each choice is logged once. */
    private String chosen;

    /** Thrown when no rendition fits the asked height. */
    static final class NoFittingPicture extends IllegalStateException {
        NoFittingPicture(String message) {
            super(message);
        }
    }

    private Map<String, String> initFor = Map.of();
    private String initUrl;
    private Fmp4Init init;
    private final Fmp4ToTs repackager = new Fmp4ToTs();

    TwitchVariantSegmentUrlProvider(String channel, TwitchStreamAudioSourceManager source, int maxHeight) {
        super(channel, source);
        this.channel = channel;
        this.maxHeight = maxHeight;
    }

    @Override
    protected List<M3uStreamSegmentUrlProvider.ChannelStreamInfo> loadChannelStreamsList(String[] lines) {
        List<M3uStreamSegmentUrlProvider.ChannelStreamInfo> listed = super.loadChannelStreamsList(lines);
        // Zero or a negative height keeps LavaPlayer's list untouched.
        if (maxHeight <= SOUND_ONLY) {
            // LavaPlayer's list with LavaPlayer's rendition, as it always was.
            return listed;
        }
        List<TwitchVariants.Variant> variants = TwitchVariants.parse(lines);
        Optional<TwitchVariants.Variant> choice = TwitchVariants.choose(variants, maxHeight);
        if (choice.isEmpty()) {
            // Failing here lets the track fall back to playing with sound only.
            throw new NoFittingPicture("Twitch channel " + channel + " offers no H.264 picture at most "
                    + maxHeight + " lines tall (" + describe(variants) + ")");
        }
        TwitchVariants.Variant variant = choice.get();

        // The chosen rendition, as LavaPlayer listed it under the same name.
        for (M3uStreamSegmentUrlProvider.ChannelStreamInfo stream : listed) {
            // Renditions are matched by name. Only the matching one is returned, so LavaPlayer can
            // pick no other.
            if (variant.name().equals(stream.quality)) {
                // This logs only when the chosen rendition changes between playlist loads.
                if (!variant.name().equals(chosen)) {
                    chosen = variant.name();
                    LOGGER.info("Soundstage: Twitch channel {} shows its picture from {} ({}x{} at {} fps) of {}.",
                            channel, variant.name(), variant.width(), variant.height(), variant.frameRate(), describe(variants));
                }
                return List.of(stream);
            }
        }
        // The chooser picked a rendition that has no entry of the same name in LavaPlayer's list.
        throw new NoFittingPicture("Twitch channel " + channel + ": LavaPlayer did not list rendition " + variant.name());
    }

    @Override
    protected List<M3uStreamSegmentUrlProvider.SegmentInfo> loadStreamSegmentsList(HttpInterface http, String playlistUrl)
            throws IOException {
        List<M3uStreamSegmentUrlProvider.SegmentInfo> segments = new ArrayList<>();
        Map<String, String> inits = new HashMap<>();
        ExtendedM3uParser.Line segmentInfo = null;
        // An EXT-X-MAP URI stays in force for every later segment until the next EXT-X-MAP. One
        // without a URI clears it.
        String map = null;
        for (String text : HttpClientTools.fetchResponseLines(http, new HttpGet(playlistUrl), "stream segments list")) {
            ExtendedM3uParser.Line line = ExtendedM3uParser.parseLine(text);
            if (line.isDirective() && "EXTINF".equals(line.directiveName)) {
                // segmentInfo is never reset. A segment with no EXTINF of its own reuses the last
                // one read.
                segmentInfo = line;
            }
            if (line.isDirective() && "EXT-X-MAP".equals(line.directiveName)) {
                // The init segment named here stands for the segments that follow it.
                String uri = line.directiveArguments.get("URI");
                map = uri == null ? null : createSegmentUrl(playlistUrl, uri);
            }
            if (line.isData()) {
                if (segmentInfo != null && segmentInfo.extraData.contains(",")) {
                    // "2.000,live" splits into the duration "2.000" and the name "live". The limit
                    // of 2 keeps later commas in the name.
                    String[] fields = segmentInfo.extraData.split(",", 2);
                    segments.add(new M3uStreamSegmentUrlProvider.SegmentInfo(line.lineData, seconds(fields[0]), fields[1]));
                } else {
                    // No duration or name to read for this segment.
                    segments.add(new M3uStreamSegmentUrlProvider.SegmentInfo(line.lineData, null, null));
                }
                if (map != null) {
                    // Keyed by the segment URL as written in the playlist, the same value that
                    // becomes SegmentInfo's url and is looked up as lastSegment.url.
                    inits.put(line.lineData, map);
                }
            }
        }
        // The map is replaced on every playlist load, so it holds only the segments of the latest
        // list.
        initFor = inits;
        return segments;
    }

    private static Long seconds(String value) {
        try {
            // Seconds become whole milliseconds, truncated: "2.002" gives 2002, and "0.0335" gives
            // 33.
            return (long) (Double.parseDouble(value) * 1000);
        } catch (NumberFormatException ignored) {
            // A duration that cannot be read is left unknown.
            return null;
        }
    }

    @Override
    public InputStream getNextSegmentStream(HttpInterface http) {
        InputStream segment = super.getNextSegmentStream(http);
        // End of stream and a segment with no known entry both pass through unchanged.
        if (segment == null || lastSegment == null) {
            return segment;
        }
        String map = initFor.get(lastSegment.url);
        if (map == null) {
            return segment; // MPEG-TS, which needs no repackaging
        }
        try {
            return repackager.convert(init(http, map), segment);
        } catch (IOException e) {
            try {
                // The segment is closed before the failure propagates, so its connection is not
                // left open.
                segment.close();
            } catch (IOException ignored) {
            }
            throw new UncheckedIOException("Twitch channel " + channel + "'s init segment could not be read", e);
        }
    }

    private Fmp4Init init(HttpInterface http, String url) throws IOException {
        // The last init segment read is kept while its URL stays the same.
        if (url.equals(initUrl) && init != null) {
            return init;
        }
        try (CloseableHttpResponse response = http.execute(createSegmentGetRequest(url))) {
            int status = response.getStatusLine().getStatusCode();
            if (!HttpClientTools.isSuccessWithContent(status)) {
                throw new IOException("init segment status " + status);
            }
            byte[] bytes;
            try (InputStream in = response.getEntity().getContent()) {
                // Reading one byte past the limit tells an oversized init segment from one of
                // exactly 1 MiB, without reading all of it.
                bytes = in.readNBytes(MAX_INIT_BYTES + 1);
            }
            if (bytes.length > MAX_INIT_BYTES) {
                throw new IOException("an init segment of over a megabyte");
            }
            Fmp4Init parsed = Fmp4Init.parse(bytes);
            // This is logged only for the first init segment this provider reads.
            if (init == null) {
                LOGGER.info("Soundstage: Twitch channel {} is an enhanced broadcast, served as fragmented MP4; "
                        + "its segments are repackaged as MPEG-TS ({}).",
                        channel, parsed.video() == null ? "sound only" : "sound and picture");
            }
            init = parsed;
            initUrl = url;
            return parsed;
        }
    }

    private static String describe(List<TwitchVariants.Variant> variants) {
        List<String> names = new ArrayList<>();
        for (TwitchVariants.Variant v : variants) {
            names.add(v.name());
        }
        return String.join(", ", names);
    }

}
