/*
 * Builds and decodes YouTube tracks as YoutubeVideoTrack objects that each hold a reference back
 * to this manager. Those tracks reach stream resolution, audio track lists, caption fetching and
 * FFmpeg transcoding through the Streaming held in a final field and read back with streaming().
 * The public constructor wires in REAL, which forwards each call to YoutubeStreams,
 * YoutubeCaptions or Ffmpeg, while the package-private one accepts any other Streaming. Defaults
 * on Streaming let a narrower implementation supply only ffmpegAvailable, the four-argument
 * resolve and start; the rest then report no tracks or captions, or fail with IOException.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.YoutubeAudioTracks;
import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.callaza.soundstage.core.video.YoutubeStreams;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The YouTube audio source, extended so that the tracks it builds and decodes are
 * {@link YoutubeVideoTrack}s instead of plain {@link YoutubeAudioTrack}s.
 */
public final class YoutubeVideoSourceManager extends YoutubeAudioSourceManager {

    /**
     * Logged under the fixed name Soundstage rather than this class; only the captions forwarding
     * in REAL writes to it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /**
     * Where {@link YoutubeVideoTrack} gets what it cannot do alone: resolving a video's
     * streams through {@link YoutubeStreams}, fetching its captions through
     * {@link YoutubeCaptions}, and running FFmpeg over the streams.
     *
     * <p>The package-private constructor lets another implementation be swapped in.
     */
    interface Streaming {
        /**
         * Whether an FFmpeg can be run at all.
         */
        boolean ffmpegAvailable() throws InterruptedException;

        /**
         * One of the three methods every implementation must provide; by default the surround and
         * track overloads below reduce to this one.
         */
        YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight,
                                       Object userData) throws IOException;

        /**
         * Resolving with a choice about surround sound; by default the choice is ignored.
         */
        default YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight,
                                               Object userData, boolean surround) throws IOException {
            // The surround flag is dropped here, so a minimal implementation returns the same
            // streams whether or not surround sound was asked for.
            return resolve(source, videoId, targetHeight, userData);
        }

        /**
         * Must be supplied by every implementation; sound-only playback goes through startSound
         * instead.
         */
        Ffmpeg.Transcode start(YoutubeStreams.Streams streams, String name, long startMillis,
                               PictureSize.Copy picture) throws IOException;

        /**
         * Which audio tracks a video offers; by default none.
         */
        default List<YoutubeAudioTracks.Track> audioTracks(YoutubeAudioSourceManager source,
                                                           String videoId, Object userData) {
            // List.of() is immutable, so callers must copy the result before adding to it.
            return List.of();
        }

        /**
         * The tracks {@link #audioTracks} would return, if this source already holds
         * them. {@code null} where it cannot know.
         */
        default List<YoutubeAudioTracks.Track> audioTracksKept(YoutubeAudioSourceManager source,
                                                               String videoId) {
            // Callers must tell null, meaning not known, apart from an empty list, meaning a video
            // known to offer no tracks.
            return null;
        }

        /**
         * Notice of the audio tracks found for a video. Closing what this returns ends
         * the watching.
         */
        default AutoCloseable whenAudioTracksSeen(YoutubeAudioSourceManager source, String videoId,
                                                  Consumer<List<YoutubeAudioTracks.Track>> seen) {
            // A no-op closeable, so callers can close the result unconditionally; the consumer is
            // never called here.
            return () -> {};
        }

        /**
         * Resolving with a chosen audio track; without a track it falls back to the
         * default one.
         */
        default YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight,
                                               Object userData, boolean surround,
                                               YoutubeAudioTracks.Track track) throws IOException {
            // With no track this chains through the five-argument overload; for a minimal
            // implementation a call with a null track and surround true ends in the four-argument
            // resolve with surround ignored.
            if (track == null) {
                return resolve(source, videoId, targetHeight, userData, surround);
            }
            // A chosen track fails here rather than quietly playing the default audio.
            throw new IOException("this source of streams cannot choose an audio track");
        }

        default YoutubeStreams.Streams resolveSound(YoutubeAudioSourceManager source, String videoId,
                                                    Object userData, boolean surround,
                                                    YoutubeAudioTracks.Track track) throws IOException {
            // Throws by default, so sound-only playback needs an implementation that overrides
            // both resolveSound and startSound.
            throw new IOException("this source of streams has no sound-only copies");
        }

        default Ffmpeg.Transcode startSound(YoutubeStreams.Streams streams, String name, long startMillis)
                throws IOException {
            // Fails the same way as resolveSound, so a resolved sound-only stream cannot be
            // started without an override.
            throw new IOException("this source of streams has no sound-only copies");
        }

        /**
         * A video's captions for the given caption track; by default none.
         */
        default CueTrack captions(YoutubeAudioSourceManager source, YoutubeCaptions.Track track, String videoId) {
            // The shared empty cue track, the same value REAL returns when captions cannot be
            // fetched.
            return CueTrack.EMPTY;
        }
    }

    /**
     * Forwards every method straight to YoutubeStreams or Ffmpeg; only captions adds logging and
     * error handling.
     */
    private static final Streaming REAL = new Streaming() {
        @Override
        public boolean ffmpegAvailable() throws InterruptedException {
            return Ffmpeg.available();
        }

        @Override
        public YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight,
                                              Object userData) throws IOException {
            return YoutubeStreams.resolve(source, videoId, targetHeight, userData);
        }

        @Override
        public YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight,
                                              Object userData, boolean surround) throws IOException {
            return YoutubeStreams.resolve(source, videoId, targetHeight, userData, surround);
        }

        @Override
        public Ffmpeg.Transcode start(YoutubeStreams.Streams streams, String name, long startMillis,
                                      PictureSize.Copy picture) throws IOException {
            return Ffmpeg.transcode(streams, name, startMillis, picture);
        }

        @Override
        public List<YoutubeAudioTracks.Track> audioTracks(YoutubeAudioSourceManager source,
                                                          String videoId, Object userData) {
            return YoutubeStreams.audioTracks(source, videoId, userData);
        }

        @Override
        public List<YoutubeAudioTracks.Track> audioTracksKept(YoutubeAudioSourceManager source,
                                                              String videoId) {
            return YoutubeStreams.audioTracksKept(source, videoId);
        }

        @Override
        public AutoCloseable whenAudioTracksSeen(YoutubeAudioSourceManager source, String videoId,
                                                 Consumer<List<YoutubeAudioTracks.Track>> seen) {
            return YoutubeStreams.whenAudioTracksSeen(source, videoId, seen);
        }

        @Override
        public YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight,
                                              Object userData, boolean surround,
                                              YoutubeAudioTracks.Track track) throws IOException {
            return YoutubeStreams.resolve(source, videoId, targetHeight, userData, surround, track);
        }

        @Override
        public YoutubeStreams.Streams resolveSound(YoutubeAudioSourceManager source, String videoId,
                                                   Object userData, boolean surround,
                                                   YoutubeAudioTracks.Track track) throws IOException {
            return YoutubeStreams.resolveSound(source, videoId, userData, surround, track);
        }

        @Override
        public Ffmpeg.Transcode startSound(YoutubeStreams.Streams streams, String name, long startMillis)
                throws IOException {
            return Ffmpeg.transcodeSound(streams, name, startMillis);
        }

        @Override
        public CueTrack captions(YoutubeAudioSourceManager source, YoutubeCaptions.Track track, String videoId) {
            try {
                // Fetched before logging, so the logged cue count is the size of exactly the track
                // returned.
                CueTrack cues = YoutubeCaptions.fetch(source, track);
                LOGGER.info("Soundstage: YouTube video {} shows captions \"{}\" ({}): {} cues.",
                        videoId, track.name(), track.languageCode(), cues.cues().size());
                return cues;
            } catch (IOException | RuntimeException e) {
                // Captions that cannot be fetched leave the video without captions
                // rather than failing it.
                LOGGER.info("Soundstage: YouTube video {} shows no captions: \"{}\" could not be fetched ({}).",
                        videoId, track.name(), e.getMessage());
                // RuntimeException is caught as well as IOException, so a caption failure of
                // either kind yields the same empty result as the interface default.
                return CueTrack.EMPTY;
            }
        }
    };

    /**
     * Set once at construction and shared by every track this manager builds or decodes.
     */
    private final Streaming streaming;

    public YoutubeVideoSourceManager(boolean allowSearch, Client... clients) {
        // The public route always plugs in REAL.
        this(allowSearch, clients, REAL);
    }

    YoutubeVideoSourceManager(boolean allowSearch, Client[] clients, Streaming streaming) {
        // The parent is built with the search flag and clients before the Streaming is stored.
        super(allowSearch, clients);
        this.streaming = streaming;
    }

    /**
     * Package-private, so only code in this package reaches the Streaming in use.
     */
    Streaming streaming() {
        return streaming;
    }

    @Override
    public YoutubeAudioTrack buildAudioTrack(AudioTrackInfo trackInfo) {
        // The declared type is YoutubeAudioTrack, but every instance is a YoutubeVideoTrack tied
        // to this manager and so to its Streaming.
        return new YoutubeVideoTrack(trackInfo, this);
    }

    /**
     * The input is never read; a decoded track is rebuilt from trackInfo alone, the same way
     * buildAudioTrack builds one.
     */
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return new YoutubeVideoTrack(trackInfo, this);
    }
}
