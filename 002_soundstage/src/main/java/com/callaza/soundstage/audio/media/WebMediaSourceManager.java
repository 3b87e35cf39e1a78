package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.ScreenedHttpSource;
import com.callaza.soundstage.core.video.LoopbackRelay;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.WebMediaCommand;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.DnsResolver;

import java.io.DataInput;
import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Resolves ordinary web addresses into {@link WebMediaTrack}s.
 *
 * <p>When the file carries a picture, the track plays that picture through
 * ffmpeg; otherwise it plays as an ordinary lavaplayer HTTP track.
 */
public final class WebMediaSourceManager extends ScreenedHttpSource {

    /**
     * The ffmpeg work behind this source, as a package-private seam so that it
     * can be replaced.
     */
    interface Streaming {
        /**
         * A blocking check that may be interrupted. WebMediaTrack checks for a stop right after
         * this returns.
         */
        boolean ffmpegAvailable() throws InterruptedException;

        /**
         * A null result is taken by WebMediaTrack to mean ffprobe is not available, and the track
         * then plays with sound only.
         */
        MediaProbe probe(URI source, String describes) throws InterruptedException;

        /**
         * Whichever of the tone-mapping filters this ffmpeg cannot run, or
         * {@code null} when that is unknown. An empty list means all of them
         * are available.
         */
        List<String> missingToneMapFilters() throws InterruptedException;

        /**
         * Starts one ffmpeg copy from startMillis. The probe passed in may be the surround variant
         * of the one first returned.
         */
        Ffmpeg.Transcode start(URI source, String describes, long startMillis, int targetHeight,
                               MediaProbe probe, boolean toneMap) throws IOException;
    }

    /**
     * The working implementation, which hands each step to the static Ffmpeg helpers.
     */
    private static final Streaming REAL = new Streaming() {
        @Override
        public boolean ffmpegAvailable() throws InterruptedException {
            return Ffmpeg.available();
        }

        @Override
        public MediaProbe probe(URI source, String describes) throws InterruptedException {
            return Ffmpeg.probe(ffprobe -> WebMediaCommand.probe(ffprobe, source), describes);
        }

        @Override
        public List<String> missingToneMapFilters() throws InterruptedException {
            return Ffmpeg.missingToneMapFilters();
        }

        @Override
        public Ffmpeg.Transcode start(URI source, String describes, long startMillis, int targetHeight,
                                      MediaProbe probe, boolean toneMap) throws IOException {
            List<String> command = WebMediaCommand.transcode(
                    Ffmpeg.path(), source, startMillis, targetHeight, probe, toneMap);
            // If the process cannot start, ProcessBuilder.start throws IOException.
            // WebMediaTrack's copies catch that and rethrow it, which ends the picture.
            return Ffmpeg.adopt(new ProcessBuilder(command).start(), describes);
        }
    };

    private final Streaming streaming;

    public WebMediaSourceManager(boolean allowAnyHost, DnsResolver screen) {
        // Public callers always get the working implementation. The package-private constructor
        // below accepts any other.
        this(allowAnyHost, screen, REAL);
    }

    WebMediaSourceManager(boolean allowAnyHost, DnsResolver screen, Streaming streaming) {
        super(allowAnyHost, screen);
        this.streaming = streaming;
    }

    Streaming streaming() {
        return streaming;
    }

    /**
     * Opens the loopback relay through which ffmpeg reads the file.
     */
    LoopbackRelay relay(URI source, String describes) throws IOException {
        // Each fetch the relay opens goes through this manager's own HTTP interface, from the
        // point the relay asks for.
        return LoopbackRelay.open(from -> WebMediaFetch.open(
                this::getHttpInterface, source, from), describes);
    }

    /**
     * Tracks made here carry this manager, so they can reach its streaming seam and relay.
     */
    protected AudioTrack createTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerDescriptor) {
        return new WebMediaTrack(trackInfo, containerDescriptor, this);
    }

    /**
     * Wraps a decoded HTTP track so it comes back as a {@link WebMediaTrack}
     * rather than a plain {@code HttpAudioTrack} that plays without a picture.
     */
    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        AudioTrack decoded = super.decodeTrack(trackInfo, input);
        // Any decoded track that is not an HTTP track is returned unchanged.
        if (decoded instanceof HttpAudioTrack http) {
            // Keeps the decoded container descriptor, so a decoded track may still carry a
            // picture.
            return new WebMediaTrack(trackInfo, http.getContainerTrackFactory(), this);
        }
        return decoded;
    }
}
