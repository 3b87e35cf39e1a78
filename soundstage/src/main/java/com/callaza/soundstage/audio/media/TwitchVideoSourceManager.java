package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.TwitchVariants;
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
 * Loads Twitch streams as tracks that can carry their picture as well as
 * their sound.
 */
public class TwitchVideoSourceManager extends TwitchStreamAudioSourceManager {

    /**
     * Where segment bodies come from.
     */
    interface Streaming {
        Segments open(TwitchVideoSourceManager manager, String channel, int maxHeight, boolean reencodable);
    }

    /**
     * The segment bodies in order, handed on as the sound needs them.
     */
    interface Segments extends AutoCloseable {
        /**
         * The next segment's body stream, or {@code null} once the stream has
         * ended.
         */
        InputStream next() throws IOException;

        /**
         * The variant the segments come from, or {@code null} when none is
         * known.
         */
        default TwitchVariants.Variant chosen() {
            return null;
        }

        /**
         * True when re-encoding this stream's picture is preferable to passing
         * it through as it is.
         */
        default boolean betterWithReencode() {
            return false;
        }

        @Override
        void close();
    }

    /**
     * Each open builds its own segment provider and HTTP interface, and closing the Segments
     * closes only that interface.
     */
    private static final Streaming REAL = (manager, channel, maxHeight, reencodable) -> {
        TwitchVariantSegmentUrlProvider segmentUrlProvider = new TwitchVariantSegmentUrlProvider(
                channel, manager, maxHeight, reencodable);
        HttpInterface httpInterface = manager.getHttpInterface();

        return new Segments() {

            @Override
            public InputStream next() {
                return segmentUrlProvider.getNextSegmentStream(httpInterface);
            }

            @Override
            public TwitchVariants.Variant chosen() {
                return segmentUrlProvider.chosen();
            }

            @Override
            public boolean betterWithReencode() {
                return segmentUrlProvider.betterWithReencode();
            }

            @Override
            public void close() {
                // A failure to close is dropped, since the segments are being left either way.
                try {
                    httpInterface.close();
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
     * Lets a Streaming other than REAL supply the segments; the public constructor always uses
     * REAL.
     */
    TwitchVideoSourceManager(Streaming streaming) {
        this.streaming = streaming;
    }

    Streaming streaming() {
        return streaming;
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        AudioItem item = super.loadItem(manager, reference);
        // Only a live-stream track is replaced, keeping its info; any other item, or null, is
        // returned unchanged.
        return item instanceof TwitchStreamAudioTrack track
                ? new TwitchVideoTrack(track.getInfo(), this)
                : item;
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        // Nothing is read from input; the track is rebuilt from its info alone.
        return new TwitchVideoTrack(trackInfo, this);
    }
}
