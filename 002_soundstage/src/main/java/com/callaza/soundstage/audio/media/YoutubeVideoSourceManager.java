/*
 * Supplies YouTube tracks as YoutubeVideoTrack instances, both when a track is built and when a
 * saved one is decoded, and passes each of them this manager so it can reach the Streaming seam.
 * The seam groups the outside work a track needs: checking for ffmpeg, resolving streams up to a
 * height (optionally with surround), starting a transcode, and fetching captions. The public
 * constructor wires in REAL, which forwards to Ffmpeg, YoutubeStreams and YoutubeCaptions. The
 * package-private constructor takes any replacement, and tracks read it back through streaming().
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.callaza.soundstage.core.video.YoutubeStreams;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.DataInput;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves YouTube tracks into {@link YoutubeVideoTrack}s, which can play their
 * picture as well as their sound.
 */
public final class YoutubeVideoSourceManager extends YoutubeAudioSourceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * The external work a track needs, behind a package-private seam so that it
     * can be replaced.
     */
    interface Streaming {
        boolean ffmpegAvailable() throws InterruptedException;

        YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int maxHeight, Object ctx) throws IOException;

        /**
         * The same streams, optionally with surround sound; by default this
         * ignores {@code surround} and falls back to {@link #resolve}.
         */
        default YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int maxHeight,
                                Object ctx, boolean surround) throws IOException {
            // A replacement that implements only the four-argument resolve therefore returns the
            // same streams whether or not surround is asked for.
            return resolve(source, videoId, maxHeight, ctx);
        }

        Ffmpeg.Transcode start(YoutubeStreams.Streams streams, String describes, long startMillis, int targetHeight) throws IOException;

        /**
         * The cues of a caption track, or {@link CueTrack#EMPTY} when they
         * cannot be had.
         */
        default CueTrack captions(YoutubeAudioSourceManager source, YoutubeCaptions.Track track, String videoId) {
            // A replacement that does not override this shows no captions, since tracks get the
            // empty cue track back.
            return CueTrack.EMPTY;
        }
    }

    private static final Streaming REAL = new Streaming() {
        @Override
        public boolean ffmpegAvailable() throws InterruptedException {
            return Ffmpeg.available();
        }

        @Override
        public YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int maxHeight, Object ctx)
                throws IOException {
            return YoutubeStreams.resolve(source, videoId, maxHeight, ctx);
        }

        @Override
        public YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int maxHeight,
                               Object ctx, boolean surround) throws IOException {
            // REAL overrides the five-argument form so that the surround flag actually reaches
            // YoutubeStreams instead of being dropped by the default.
            return YoutubeStreams.resolve(source, videoId, maxHeight, ctx, surround);
        }

        @Override
        public Ffmpeg.Transcode start(YoutubeStreams.Streams streams, String describes, long startMillis, int targetHeight) throws IOException {
            return Ffmpeg.transcode(streams, describes, startMillis, targetHeight);
        }

        @Override
        public CueTrack captions(YoutubeAudioSourceManager source, YoutubeCaptions.Track track, String videoId) {
            try {
                CueTrack cues = YoutubeCaptions.fetch(source, track);
                // The cue count is logged so that a caption track that fetched but holds zero cues
                // can be told apart from one that failed.
                LOGGER.info("Soundstage: YouTube video {} shows captions \"{}\" ({}): {} cues.",
                        videoId, track.name(), track.languageCode(), cues.cues().size());
                return cues;
            } catch (IOException | RuntimeException e) {
                // Captions that cannot be fetched never stop the video.
                LOGGER.info("Soundstage: YouTube video {} shows no captions: \"{}\" could not be fetched ({}).",
                        videoId, track.name(), e.getMessage());
                return CueTrack.EMPTY;
            }
        }
    };

    private final Streaming streaming;

    public YoutubeVideoSourceManager(boolean allowSearch, Client... defaultClients) {
        // Callers outside the package always get the REAL streaming work; only package code can
        // swap it.
        this(allowSearch, defaultClients, REAL);
    }

    YoutubeVideoSourceManager(boolean allowSearch, Client[] defaultClients, Streaming streaming) {
        super(allowSearch, defaultClients);
        this.streaming = streaming;
    }

    Streaming streaming() {
        return streaming;
    }

    @Override
    public YoutubeAudioTrack buildAudioTrack(AudioTrackInfo trackInfo) {
        // Tracks the parent builds through this method come back as YoutubeVideoTrack, carrying
        // this manager rather than a plain audio track.
        return new YoutubeVideoTrack(trackInfo, this);
    }

    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        // Nothing is read from input: the track is rebuilt from trackInfo alone, so any bytes
        // written after the info are left unread.
        return new YoutubeVideoTrack(trackInfo, this);
    }

}
