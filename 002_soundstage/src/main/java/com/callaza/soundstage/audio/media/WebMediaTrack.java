package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.LoopbackRelay;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single file at a web address. When the file carries a picture, ffmpeg plays
 * both picture and sound; otherwise lavaplayer plays it as an ordinary HTTP
 * track.
 */
public final class WebMediaTrack extends HttpAudioTrack implements VideoCapableTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * How far short of the track's length a copy may stop and still count as
     * having played to the end.
     */
    static final long SHORT_END_MARGIN_MILLIS = 2_000L;

    /**
     * Container probe names that may carry a picture. Any other container plays
     * with sound only, without asking ffmpeg anything.
     */
    static final Set<String> PICTURE_CONTAINERS = Set.of("mp4", "matroska/webm");

    private final WebMediaSourceManager sourceManager;
    private final FfmpegRuns runs;
    private final String describes;

    WebMediaTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerTrackFactory,
                   WebMediaSourceManager sourceManager) {
        super(trackInfo, containerTrackFactory, sourceManager);
        this.sourceManager = sourceManager;
        // Only the host goes into the description, so log lines never carry the full address. A
        // null or unparsable identifier becomes "an unnamed host".
        this.describes = "web media file from " + host(trackInfo.identifier);
        this.runs = new FfmpegRuns(describes);
    }

    @Override
    public void setVideoSink(VideoSink sink) {
        runs.setVideoSink(sink);
    }

    @Override
    public void setTargetHeight(int height) {
        runs.setTargetHeight(height);
    }

    @Override
    public boolean surroundPending() {
        return runs.surroundPending();
    }

    /**
     * Plays the picture through ffmpeg when the file carries one, and falls back
     * to sound only otherwise or when the picture fails.
     */
    @Override
    public void process(LocalAudioTrackExecutor localExecutor) throws Exception {
        VideoSink sink = runs.videoSink();
        // Only an address that WebMediaFetch may fetch is relayed to ffmpeg.
        URI source = fetchable(trackInfo.identifier);
        // Every one of these checks runs without starting ffmpeg. Streams and any other container
        // never render, and failing any check plays sound only with no fallback report.
        boolean willRender = sink != null && sink.hasScreens() && sink.wantsPicture()
                && SoundstageConfig.enableVideo() && !trackInfo.isStream && source != null
                && mayCarryPicture(getContainerTrackFactory());
        if (!willRender) {
            playSoundOnly(localExecutor);
            return;
        }

        WebMediaSourceManager.Streaming streaming = sourceManager.streaming();
        boolean available = streaming.ffmpegAvailable();
        // A stop that arrived while availability was checked ends here, with nothing played.
        if (runs.isStopped()) return;
        if (!available) {
            LOGGER.info("Soundstage: {} plays with sound only: ffmpeg is not available.", describes);
            SoundOnlyFallbacks.report(trackInfo.identifier, "ffmpeg is not available");
            playSoundOnly(localExecutor);
            return;
        }

        // Both outcomes are only recorded in the try. Logging and the sound-only path wait until
        // the finally has closed the relay.
        Throwable failure = null;
        String soundOnly = null;
        LoopbackRelay relay = null;
        try {
            // ffmpeg reads the file through the relay rather than from the address.
            relay = sourceManager.relay(source, describes);
            MediaProbe media = streaming.probe(relay.url(), describes);
            // A stop during the probe returns at once. The finally still closes the relay.
            if (runs.isStopped()) return;
            if (media == null) {
                soundOnly = "ffprobe is not available";
            } else if (!media.hasVideo() || !media.hasAudio()) {
                LOGGER.info("Soundstage: {} has {}, so it plays as an ordinary web track.",
                        describes, media.hasVideo() ? "no sound" : "no picture");
            } else {
                LOGGER.info("Soundstage: {} plays its picture through ffmpeg, read through a loopback relay.", describes);
                // The relay stays open until play returns, because only the finally below closes
                // it.
                runs.play(localExecutor,
                        new Copies(relay.url(), media, toneMap(streaming, media)));
                return;
            }
        } catch (Exception | LinkageError e) {
            // Errors as well as exceptions fall back to sound only.
            failure = e;
        } finally {
            // The relay is closed whether or not the picture started.
            if (relay != null) relay.close();
        }
        // After a stop, neither a fallback report nor the sound-only path follows.
        if (runs.isStopped()) return;

        if (failure != null) {
            // The picture failed: the sound plays on from where the picture left it.
            long resumeAt = runs.resumePosition(localExecutor);
            String why = reasons(failure);
            LOGGER.warn("Soundstage: {} plays on with sound only, from {} ms: {}", describes, resumeAt, why);
            SoundOnlyFallbacks.report(trackInfo.identifier, why);
            // A resume point of 0 or less leaves the position alone, so sound starts where
            // lavaplayer would.
            if (resumeAt > 0) localExecutor.setPosition(resumeAt);
        } else if (soundOnly != null) {
            LOGGER.info("Soundstage: {} plays with sound only: {}.", describes, soundOnly);
            SoundOnlyFallbacks.report(trackInfo.identifier, soundOnly);
        }
        playSoundOnly(localExecutor);
    }

    /** The ordinary lavaplayer path, without a picture. */
    private void playSoundOnly(LocalAudioTrackExecutor localExecutor) throws Exception {
        // Every sound-only route passes here, so picture state is always dropped before lavaplayer
        // plays.
        runs.abandonPicture();
        super.process(localExecutor);
    }

    @Override
    public void setPosition(long position) {
        // Seeks go through runs, which is handed lavaplayer's own seek to call with an offset.
        runs.seek(position, offset -> super.setPosition(offset));
    }

    @Override
    public void stop() {
        runs.stop(() -> super.stop());
    }

    protected AudioTrack makeShallowClone() {
        // The clone gets a fresh FfmpegRuns, so no sink or target height carries over; they must
        // be set again.
        return new WebMediaTrack(trackInfo, getContainerTrackFactory(), sourceManager);
    }

    /**
     * Whether the container lavaplayer's own probe matched is one that may carry
     * a picture. A missing descriptor or probe counts as no.
     */
    static boolean mayCarryPicture(MediaContainerDescriptor container) {
        // Set.contains needs an exact, case-sensitive name match.
        return container != null
                && container.probe != null
                && PICTURE_CONTAINERS.contains(container.probe.getName());
    }

    /** The identifier itself, when it is one a fetch may be made of. */
    private static URI fetchable(String identifier) {
        try {
            URI uri = new URI(identifier);
            return WebMediaFetch.isFetchable(uri) ? uri : null;
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }

    private static String host(String identifier) {
        try {
            String host = new URI(identifier).getHost();
            // getHost is null for addresses without an authority.
            return host == null ? "an unnamed host" : host;
        } catch (URISyntaxException | NullPointerException e) {
            return "an unnamed host";
        }
    }

    /**
     * Whether the picture should be tone-mapped down from HDR: only for an HDR
     * source, and only when this ffmpeg is known to have every filter that needs.
     */
    private boolean toneMap(WebMediaSourceManager.Streaming streaming, MediaProbe media) throws InterruptedException {
        // A source that is not HDR never queries ffmpeg's filters.
        if (!media.colour().isHdr()) return false;
        List<String> missing = streaming.missingToneMapFilters();
        // An unknown (null) list is treated like a missing filter: no tone mapping, and a warning.
        if (missing != null && missing.isEmpty()) return true;
        LOGGER.warn("Soundstage: {} is HDR ({}), but this ffmpeg cannot tone-map it, "
                        + "so its picture will look washed out.",
                describes, media.colour().describe());
        return false;
    }

    /**
     * The failure's chain of messages for a log line, capped in length and with
     * addresses removed.
     */
    private static String reasons(Throwable failure) {
        // The message of a FriendlyException wrapper is skipped in favour of its cause.
        Throwable tip = failure instanceof FriendlyException && failure.getCause() != null
                ? failure.getCause() : failure;
        StringBuilder reasons = new StringBuilder();
        // The length is checked before each append, so the text may pass 600 by one message. Every
        // turn adds at least " <- ", so a longer cause cycle still ends.
        for (Throwable at = tip; at != null && reasons.length() < 600; at = at.getCause()) {
            if (!reasons.isEmpty()) reasons.append(" <- ");
            reasons.append(at.getMessage() == null ? at.getClass().getSimpleName() : at.getMessage());
            // Stops a cause that points at itself.
            if (at.getCause() == at) break;
        }
        return FfmpegCommand.withoutUrls(reasons.toString());
    }

    /**
     * Copies that ffmpeg reads through the loopback relay rather than from the
     * address itself.
     */
    private final class Copies implements FfmpegRuns.Source {

        private final URI relay;
        private final MediaProbe media;
        private final boolean toneMap;

        Copies(URI relay, MediaProbe media, boolean toneMap) {
            this.relay = relay;
            this.media = media;
            this.toneMap = toneMap;
        }

        @Override
        public Ffmpeg.Transcode start(long offsetMillis, int targetHeight) throws IOException {
            // The plain start never asks for surround sound.
            return start(offsetMillis, targetHeight, false);
        }

        @Override
        public boolean hasSurroundTrack() {
            return media.surroundSound().isPresent();
        }

        @Override
        public Ffmpeg.Transcode start(long offsetMillis, int targetHeight, boolean surround) throws IOException {
            try {
                return sourceManager.streaming().start(relay, describes, offsetMillis, targetHeight,
                        surround ? media.withSurround() : media, toneMap);
            } catch (IOException e) {
                // Ffmpeg.forget is called on every failed start, before the failure is rethrown
                // with its cause kept.
                Ffmpeg.forget();
                throw new IOException("ffmpeg could not be started", e);
            }
        }

        @Override
        public boolean hasVideo() {
            // Copies are only made for a file with a picture.
            return true;
        }

        @Override
        public FfmpegRuns.Next ended(FfmpegRuns.RunEnd end) throws IOException {
            // Exits 0 and -1 are both not counted as crashes.
            boolean crashed = end.exit() != 0 && end.exit() != -1;
            if (end.producedSound()) {
                // Sound that reached the end ends the track even after a crash, which is only
                // logged.
                if (!stopsShort(end.soundEndMillis())) {
                    if (crashed) LOGGER.warn("Soundstage: ffmpeg exited {} at the end of {}.",
                            end.exit(), describes);
                    return FfmpegRuns.Next.END;
                }
                // Sound that stops well short of the track's length counts as a failure.
                throw new IOException("its sound stopped at " + end.soundEndMillis()
                        + " ms of " + trackInfo.length + " (ffmpeg exit " + end.exit() + ")");
            }
            // A copy that played nothing is a failure when ffmpeg crashed or the copy started
            // short of the end. One started within the last 2 s ends quietly, e.g. from 179000 ms
            // of 180000.
            if (crashed || stopsShort(end.startMillis())) {
                throw new IOException("a copy from " + end.startMillis() + " ms played nothing (ffmpeg exit "
                        + end.exit() + ")");
            }
            return FfmpegRuns.Next.END;
        }

        private boolean stopsShort(long stoppedMillis) {
            long length = trackInfo.length;
            // Long.MAX_VALUE (unknown length) never counts as short. For a length of 180000,
            // stopping at 178500 counts as the end, and stopping at 177000 counts as short.
            return length != Long.MAX_VALUE && stoppedMillis < length - SHORT_END_MARGIN_MILLIS;
        }
    }
}
