/*
 * Loads web media over screened HTTP and makes sure the tracks it hands out are WebMediaTrack
 * instances tied to this manager. When a track plays through ffmpeg and has no known length, the
 * file is probed through a loopback relay and the track is rebuilt with the measured length. Still
 * images are checked for ffmpeg when they load. The ffmpeg availability check and the probe go
 * through the Streaming object chosen at construction, while every HTTP body is opened through the
 * parent's getHttpInterface.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.ScreenedHttpSource;
import com.callaza.soundstage.core.video.LoopbackRelay;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.StillImage;
import com.callaza.soundstage.core.video.WebMediaCommand;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException.Severity;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.DnsResolver;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.net.URI;
import java.util.List;

public final class WebMediaSourceManager extends ScreenedHttpSource {
    /**
     * Fixed at construction; loadItem and measured call ffmpegAvailable and probe only through
     * this object, so a substitute passed to the package-private constructor controls both checks.
     */
    private final Streaming streaming;

    /**
     * The ffmpeg work this source relies on; the package-private constructor can substitute it.
     */
    interface Streaming {
        boolean ffmpegAvailable() throws InterruptedException;
        MediaProbe probe(URI url, String context) throws InterruptedException;
        List<String> missingToneMapFilters() throws InterruptedException;

        Ffmpeg.Transcode start(
                URI url,
                String context,
                long startMilliseconds,
                PictureSize.Copy picture,
                MediaProbe probe,
                boolean toneMapping
        ) throws IOException;

        /**
         * Starts ffmpeg showing one still image of the given type, read from {@code url}.
         */
        default Ffmpeg.Transcode still(
                URI url,
                String context,
                StillImage.Type type,
                PictureSize.Copy picture
        ) throws IOException {
            // Unless an implementation overrides this, the still command is built from the shared
            // ffmpeg path, and the started process is handed to Ffmpeg.adopt under the given
            // context label.
            List<String> command = WebMediaCommand.still(Ffmpeg.path(), url, type, picture);
            return Ffmpeg.adopt(new ProcessBuilder(command).start(), context);
        }

        /**
         * Silent audio of the given length, starting at the given offset.
         */
        default Ffmpeg.Transcode silence(
                String context,
                long startMilliseconds,
                long durationMilliseconds
        ) throws IOException {
            return Ffmpeg.silence(context, startMilliseconds, durationMilliseconds);
        }
    }

    /**
     * Forwards each abstract method to Ffmpeg's static helpers and keeps the default still and
     * silence methods.
     */
    private static final Streaming REAL =new Streaming() {
        @Override
        public boolean ffmpegAvailable() throws InterruptedException {
            return Ffmpeg.available();
        }

        @Override
        public MediaProbe probe(URI url, String context) throws InterruptedException {
            // The probe command is built from the directory that Ffmpeg.probe supplies, not from
            // one chosen here.
            return Ffmpeg.probe(dir -> WebMediaCommand.probe(dir, url), context);
        }

        @Override
        public List<String> missingToneMapFilters() throws InterruptedException {
            return Ffmpeg.missingToneMapFilters();
        }

        @Override
        public Ffmpeg.Transcode start(
                URI url,
                String context,
                long startMilliseconds,
                PictureSize.Copy picture,
                MediaProbe probe,
                boolean toneMapping
        ) throws IOException {
            // The transcode command carries the start offset, picture copy, earlier probe result
            // and tone-mapping flag. ProcessBuilder.start throws IOException if the process cannot
            // be launched.
            List<String> command = WebMediaCommand.transcode(
                    Ffmpeg.path(), url, startMilliseconds, picture, probe, toneMapping
            );
            return Ffmpeg.adopt(new ProcessBuilder(command).start(), context);
        }
    };

    public WebMediaSourceManager(boolean local, DnsResolver dns) {
        this(local, dns, REAL);
    }

    WebMediaSourceManager(boolean local, DnsResolver dns, Streaming streaming) {
        super(local, dns);
        this.streaming = streaming;
    }

    /**
     * Gives package code the same Streaming object that this manager uses.
     */
    Streaming streaming() {
        return streaming;
    }

    LoopbackRelay relay(URI url, String context) throws IOException {
        // The relay asks for bodies starting at a byte offset, so it can reopen the remote file at
        // any position. The caller owns the returned relay and must close it.
        return LoopbackRelay.open(from -> WebMediaFetch.open(this::getHttpInterface, url, from), context);
    }

    StillImage.Header readStill(URI url) throws IOException {
        // Reads from byte 0. The body is closed in the finally block even when StillImage.read
        // throws.
        WebMediaFetch.Body body = WebMediaFetch.open(this::getHttpInterface, url, 0L);
        try {
            return StillImage.read(new BufferedInputStream(body.stream()));
        } finally {
            body.close();
        }
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // The parent loader handles the HTTP detection; the code below only replaces or checks the
        // item it returns.
        AudioItem item = super.loadItem(manager, reference);

        // A track played through ffmpeg whose length is unknown is probed for its real one.
        if (item instanceof WebMediaTrack track
                && track.soundThroughFfmpeg()
                && track.getInfo().length == Long.MAX_VALUE
        ) {
            // The returned track replaces the one the parent built, so callers never receive the
            // track with an unknown length.
            return measured(track);
        }

        // Images need ffmpeg, so fail at load time when it is missing.
        if (item instanceof WebMediaTrack track && track.isStill()) {
            try {
                if (!streaming.ffmpegAvailable()) {
                    throw new FriendlyException(
                            "This server can't show images.",
                            Severity.COMMON,
                            null
                    );
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before it is wrapped, so callers further up can
                // still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new FriendlyException(
                        "Loading that image was interrupted.",
                        Severity.COMMON,
                        e
                );
            }
        }

        return item;
    }

    private AudioTrack measured(WebMediaTrack track) {
        AudioTrackInfo info = track.getInfo();
        // Returns null for identifiers that cannot be fetched, and those are rejected at once.
        URI url = WebMediaTrack.fetchable(info.identifier);

        if (url == null) {
            throw new FriendlyException("That URL cannot be played.", Severity.COMMON, null);
        }

        // Used as a label for both the relay and the probe.
        String context = "web media file from " + url.getHost();

        try {
            if (!streaming.ffmpegAvailable()) {
                throw new FriendlyException(
                        "This server can't play that video.",
                        Severity.COMMON,
                        null
                );
            }

            MediaProbe media;

            // ffmpeg reads the relay's local URL rather than the remote one, so its reads go
            // through this manager's HTTP interface. The relay closes as soon as the probe ends.
            try (LoopbackRelay relay = relay(url, context)) {
                media = streaming.probe(relay.url(), context);
            }

            // A null probe means ffmpeg produced no usable description of the file.
            if (media == null) {
                throw new FriendlyException(
                        "This server can't play that video.",
                        Severity.COMMON,
                        null
                );
            }

            if (!media.hasVideo() && !media.hasAudio()) {
                throw new FriendlyException(
                        "That file has no picture or sound to play.",
                        Severity.COMMON,
                        null
                );
            }

            // An unknown duration marks the track as a stream.
            long length = media.durationMillis() == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : media.durationMillis();

            // Copies every field except length and the stream flag. For example, a probe of 90000
            // ms gives length 90000 and isStream false, while Long.MAX_VALUE keeps the track a
            // stream.
            AudioTrackInfo measured = new AudioTrackInfo(
                    info.title,
                    info.author,
                    length,
                    info.identifier,
                    length == Long.MAX_VALUE,
                    info.uri,
                    info.artworkUrl,
                    info.isrc
            );

            // Reuses the original container track factory, so playback uses the same container
            // handling as the first track.
            return new WebMediaTrack(measured, track.getContainerTrackFactory(), this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new FriendlyException(
                    "Loading that video was interrupted.",
                    Severity.COMMON,
                    e
            );
        } catch (IOException e) {
            // An IOException from opening, reading or closing the relay reaches the user as a
            // common FriendlyException.
            throw new FriendlyException(
                    "That video could not be read.",
                    Severity.COMMON,
                    e
            );
        }
    }

    /**
     * Every track built by this method is a WebMediaTrack bound to this manager.
     */
    protected AudioTrack createTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerDescriptor) {
        return new WebMediaTrack(trackInfo, containerDescriptor, this);
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        // Decoded HTTP tracks are wrapped again as web media tracks.
        AudioTrack decoded = super.decodeTrack(trackInfo, input);
        // Only HttpAudioTrack results are rewrapped, keeping their container factory; any other
        // decoded track is returned unchanged.
        return decoded instanceof HttpAudioTrack http
                ? new WebMediaTrack(trackInfo, http.getContainerTrackFactory(), this)
                : decoded;
    }
}
