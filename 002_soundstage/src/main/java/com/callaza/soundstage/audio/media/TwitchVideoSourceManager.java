package com.callaza.soundstage.audio.media;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * LavaPlayer's Twitch source, with only the returned track replaced.
 * <p>
 * Channel lookup is left to the source it extends. What it changes is which
 * rendition of the stream is read, through {@link TwitchVariantSegmentUrlProvider},
 * so that a {@link TwitchVideoTrack} can show the picture.
 */
public class TwitchVideoSourceManager extends TwitchStreamAudioSourceManager {

    /** What a track streams its segments through: a seam, because the real one opens connections. */
    interface Streaming {
        Segments open(TwitchVideoSourceManager source, String channel, int maxHeight);
    }

    /** The segments of one stream, one after another, and the connection they are read over. */
    interface Segments extends AutoCloseable {

        InputStream next() throws IOException;

        @Override
        void close();
    }

    /**
     * A provider is built for every open. Its chosen rendition, segment map and cached init
     * segment therefore belong to that one stream.
     */
    private static final Streaming REAL = (source, channel, maxHeight) -> {
        TwitchVariantSegmentUrlProvider provider = new TwitchVariantSegmentUrlProvider(channel, source, maxHeight);
        HttpInterface http = source.getHttpInterface();
        return new Segments() {
            public InputStream next() {
                return provider.getNextSegmentStream(http);
            }
            public void close() {
                // Closing the segments closes the HTTP interface they are read over. A failure to
                // close is ignored.
                try {
                    http.close();
                } catch (IOException ignored) {
                }
            }
        };
    };

    private final Streaming streaming;

    public TwitchVideoSourceManager() {
        this(REAL);
    }

    /**
     * The streaming given here replaces the one that opens real connections.
     */
    TwitchVideoSourceManager(Streaming streaming) {
        this.streaming = streaming;
    }

    Streaming streaming() {
        return streaming;
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // Channel lookup and track creation are left to LavaPlayer's Twitch source.
        AudioItem item = super.loadItem(manager, reference);
        // Only a Twitch stream track is replaced; anything else is returned as is.
        return item instanceof TwitchStreamAudioTrack twitch
                ? new TwitchVideoTrack(twitch.getInfo(), this) : item;
    }

    /**
     * Rebuilds a saved track from its info alone; nothing else was encoded.
     */
    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        // The input is never read.
        return new TwitchVideoTrack(trackInfo, this);
    }

}
