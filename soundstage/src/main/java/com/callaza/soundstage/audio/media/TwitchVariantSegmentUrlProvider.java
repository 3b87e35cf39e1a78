package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.Fmp4Init;
import com.callaza.soundstage.core.video.Fmp4ToTs;
import com.callaza.soundstage.core.video.TwitchVariants;
import com.sedmelluq.discord.lavaplayer.container.playlists.ExtendedM3uParser;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the rendition of a Twitch channel that the picture is taken from, and repackages
 * fragmented MP4 segments as MPEG-TS.
 */
final class TwitchVariantSegmentUrlProvider extends TwitchStreamSegmentUrlProvider {
    static final int SOUND_ONLY = 0;
    /** Largest init segment read. */
    private static final int MAX_INIT_BYTES = 1024 * 1024;
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private final String channel;
    /** Tallest picture taken; {@link #SOUND_ONLY} or less takes no picture. */
    private final int maxHeight;

    /** Whether a rendition may be re-encoded rather than passed through as it is. */
    private final boolean reencodable;
    private volatile TwitchVariants.Variant chosen;

    /** Thrown when no rendition of the channel can give the picture. */
    static final class NoFittingPicture extends IllegalStateException {
        NoFittingPicture(String message) {
            super(message);
        }
    }

    /** The renditions of the last multivariant playlist. */
    private volatile List<TwitchVariants.Variant> offered = List.of();

    /** The init segment URL for each segment URL of the last playlist. */
    private Map<String, String> initFor = Map.of();
    private String initUrl;
    private Fmp4Init init;
    private final Fmp4ToTs repackager = new Fmp4ToTs();

    TwitchVariantSegmentUrlProvider(
            String channel, TwitchStreamAudioSourceManager manager, int maxHeight, boolean reencodable) {
        super(channel, manager);
        this.channel = channel;
        this.maxHeight = maxHeight;
        this.reencodable = reencodable;
    }

    @Override
    protected List<ChannelStreamInfo> loadChannelStreamsList(String[] m3uLines) {
        List<ChannelStreamInfo> all = super.loadChannelStreamsList(m3uLines);
        // No picture is wanted, so every rendition LavaPlayer listed is kept. Neither offered nor
        // chosen is touched.
        if (maxHeight <= 0)
            return all;

        List<TwitchVariants.Variant> variants = TwitchVariants.parse(m3uLines);
        // Kept so betterWithReencode can choose again from the same list.
        offered = variants;
        var choice = TwitchVariants.choose(variants, maxHeight, reencodable);
        if (choice.isEmpty()) {
            throw new NoFittingPicture("Twitch channel " + channel + (reencodable
                    ? " offers no picture in H.264 or HEVC ("
                    : " offers no picture that can be passed through as it is (H.264 Main profile, at"
                    + " most 30 frames a second, at most " + maxHeight + " lines tall), and none can"
                    + " be re-encoded now (") + describe(variants) + ")");
        }

        var pick = choice.get();
        for (ChannelStreamInfo stream : all) {
            // A rendition matches a LavaPlayer stream when its name equals that stream's quality.
            if (pick.name().equals(stream.quality)) {
                // Logged only when the choice changes.
                if (chosen == null || !pick.name().equals(chosen.name())) {
                    LOGGER.info("Soundstage: Twitch channel {} shows its picture from {} ({}x{} at {} fps,"
                                    + " {}) of {}.",
                            channel, pick.name(), pick.width(), pick.height(), pick.frameRate(), pick.codecs(),
                            describe(variants));
                }
                chosen = pick;
                // Only the chosen stream is returned, so LavaPlayer plays that rendition alone.
                return List.of(stream);
            }
        }
        // A choice that LavaPlayer did not list is refused, not replaced by another rendition.
        throw new NoFittingPicture("Twitch channel " + channel + ": LavaPlayer did not list rendition " + pick.name());
    }

    /** @return the rendition chosen, or null before one is. */
    TwitchVariants.Variant chosen() {
        return chosen;
    }

    /**
     * Whether re-encoding would choose a different rendition from the one chosen now.
     *
     * @return false while re-encoding is allowed, or before a rendition is chosen
     */
    boolean betterWithReencode() {
        var now = chosen;
        if (reencodable || now == null)
            return false;
        return TwitchVariants.choose(offered, maxHeight, true)
                .map(v -> !v.name().equals(now.name()))
                .orElse(false);
    }

    /**
     * Reads the segment playlist, and notes for each segment the init its EXT-X-MAP names.
     */
    @Override
    protected List<SegmentInfo> loadStreamSegmentsList(HttpInterface httpInterface, String streamSegmentPlaylistUrl)
            throws IOException {
        List<SegmentInfo> segments = new ArrayList<>();
        Map<String, String> inits = new HashMap<>();

        // extInf is not reset after a data line. A segment without its own EXTINF reuses the last
        // one.
        ExtendedM3uParser.Line extInf = null;
        // An EXT-X-MAP applies to every later segment until the next one. An EXT-X-MAP without a
        // URI clears it.
        String map = null;
        for (String string : HttpClientTools.fetchResponseLines(
                httpInterface, new HttpGet(streamSegmentPlaylistUrl), "stream segments list")) {
            ExtendedM3uParser.Line line = ExtendedM3uParser.parseLine(string);

            if (line.isDirective() && "EXTINF".equals(line.directiveName)) {
                extInf = line;
            }
            if (line.isDirective() && "EXT-X-MAP".equals(line.directiveName)) {
                String uri = line.directiveArguments.get("URI");
                // A relative URI is resolved against the segment playlist's URL.
                map = uri == null ? null : createSegmentUrl(streamSegmentPlaylistUrl, uri);
            }
            if (line.isData()) {
                // "2.000,live" gives 2000 ms and the title "live". An EXTINF without a comma gives
                // a segment with neither.
                if (extInf != null && extInf.extraData.contains(",")) {
                    String[] parts = extInf.extraData.split(",", 2);
                    segments.add(new SegmentInfo(line.lineData, segmentDuration(parts[0]), parts[1]));
                } else {
                    segments.add(new SegmentInfo(line.lineData, null, null));
                }
                if (map != null)
                    inits.put(line.lineData, map);
            }
        }

        // Replaced whole, so lookups see only the segments of the latest playlist.
        initFor = inits;
        return segments;
    }

    private static Long segmentDuration(String seconds) {
        try {
            // Seconds become whole milliseconds, with any fraction cut off: "2.0025" gives 2002.
            return (long) (Double.parseDouble(seconds) * 1000);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The next segment, repackaged as MPEG-TS when its playlist maps it to an init. */
    @Override
    public InputStream getNextSegmentStream(HttpInterface httpInterface) {
        InputStream segment = super.getNextSegmentStream(httpInterface);
        // Without a last segment there is no URL to look up an init for.
        if (segment == null || lastSegment == null)
            return segment;

        String url = initFor.get(lastSegment.url);
        // A segment that maps to no init is passed on unchanged.
        if (url == null)
            return segment;
        try {
            return repackager.convert(init(httpInterface, url), segment);
        } catch (IOException e) {
            // The segment stream is closed before the failure is thrown, so it is not left open. A
            // failure to close is ignored so the read error is the one reported.
            try {
                segment.close();
            } catch (IOException ignored) {
            }
            throw new UncheckedIOException(
                    "Twitch channel " + channel + "'s init segment could not be read", e);
        }
    }

    private Fmp4Init init(HttpInterface httpInterface, String url) throws IOException {
        // The parse is reused only while the init URL stays the same.
        if (url.equals(initUrl) && init != null)
            return init;

        try (CloseableHttpResponse response = httpInterface.execute(createSegmentGetRequest(url))) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (!HttpClientTools.isSuccessWithContent(statusCode))
                throw new IOException("init segment status " + statusCode);
            byte[] bytes;
            try (InputStream in = response.getEntity().getContent()) {
                // One byte past the limit, so an init that is too big is seen.
                bytes = in.readNBytes(MAX_INIT_BYTES + 1);
            }
            // An init of more than MAX_INIT_BYTES (1,048,576 bytes) is refused instead of parsed.
            if (bytes.length > MAX_INIT_BYTES)
                throw new IOException("an init segment of over a megabyte");

            var fresh = Fmp4Init.parse(bytes);
            if (init == null) {
                // Logged only for the first init.
                LOGGER.info("Soundstage: Twitch channel {} is an enhanced broadcast, served as"
                                + " fragmented MP4; its segments are repackaged as MPEG-TS ({}).",
                        channel, fresh.video() == null ? "sound only" : "sound and picture");
            }
            // The init is replaced only after a successful parse. A failed fetch or parse keeps
            // the earlier init and URL.
            init = fresh;
            // The same init URL reuses this parse.
            initUrl = url;
            return fresh;
        }
    }

    private static String describe(List<TwitchVariants.Variant> variants) {
        List<String> names = new ArrayList<>();
        for (TwitchVariants.Variant v : variants)
            names.add(v.name());
        return String.join(", ", names);
    }
}
