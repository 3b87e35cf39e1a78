/*
 * Plays a web media file either on LavaPlayer's own HTTP decode or through ffmpeg copies read over
 * a loopback relay, so that a picture, a chosen audio track, a still image on silence, or only
 * sound comes out. process picks the path from the container type, the video sink, the video
 * setting, the stream flag and whether ffmpeg is present, and falls back to sound only when a
 * picture run fails. The volatile flags record which path was taken; pictureRetake and applyAudio
 * read them to tell the caller whether the picture should be seeked, replayed or left alone.
 * FfmpegRuns owns the ffmpeg runs, and seeks and stops pass through it. Copies and StillCopies
 * give it the processes to start, and TrackAudioChoice holds the chosen audio track.
 */
package com.callaza.soundstage.audio.media;

import static com.sedmelluq.discord.lavaplayer.tools.FriendlyException.Severity.COMMON;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.LoopbackRelay;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SilentVideoProbe;
import com.callaza.soundstage.core.video.StillImage;
import com.callaza.soundstage.core.video.StillImageProbe;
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
 * A web media file whose picture, chosen audio track or sound can be played
 * through ffmpeg; an image shows on a silent soundtrack.
 */
public final class WebMediaTrack extends HttpAudioTrack implements VideoCapableTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How far before the track's end a run may stop and still count as having reached it. */
    static final long SHORT_END_MARGIN_MILLIS = 2000L;

    /** The containers whose files may carry a picture. */
    static final Set<String> PICTURE_CONTAINERS = Set.of("mp4", "matroska/webm");

    /**
     * Message of the FriendlyException thrown when ffmpeg is missing or the probe returns nothing
     * on the ffmpeg-only path.
     */
    static final String NEEDS_FFMPEG = "This server can't play that video.";

    /** What a picture played without waits for. */
    private enum Waits {NOTHING, SCREEN, PLACE}

    private final WebMediaSourceManager sourceManager;
    private final FfmpegRuns runs;
    /**
     * Names only the host, so log lines and failure text never carry the full identifier.
     */
    private final String describes;
    /** Sound plays while the picture waits for a screen. */
    private volatile boolean awaitingScreen;
    /** Sound plays while the picture waits for room on this server. */
    private volatile boolean awaitingPlace;
    /** The whole file, sound included, plays through ffmpeg. */
    private volatile boolean throughFfmpeg;
    /** An ffmpeg copy plays, so a new audio choice is reached by seeking. */
    private volatile boolean copyPlaying;
    /** The audio tracks the file holds, and which of them plays. */
    private final TrackAudioChoice audio;

    WebMediaTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerTrackFactory, WebMediaSourceManager sourceManager) {
        super(trackInfo, containerTrackFactory, sourceManager);
        this.sourceManager = sourceManager;
        this.describes = "web media file from " + host(trackInfo.identifier);
        // The flag given to FfmpegRuns is whether StillImageProbe recognises the container as an
        // image type.
        this.runs = new FfmpegRuns(describes, StillImageProbe.type(containerTrackFactory) != null);
        this.audio = new TrackAudioChoice(trackInfo.identifier);
    }

    @Override
    public void setSoundChoices(SoundChoices choices) {
        audio.host(choices);
    }

    @Override
    public List<AudioChoice.Entry> audioEntries() {
        return audio.entries();
    }

    @Override
    public String audioKey() {
        return audio.key();
    }

    @Override
    public PictureRetake applyAudio() {
        // When reapply reports no change there is nothing to redo. While an ffmpeg copy plays, the
        // new track is reached by seeking it at the current spot. Otherwise the picture is
        // replayed.
        if (!audio.reapply()) return PictureRetake.NONE;
        return copyPlaying ? PictureRetake.SEEK : PictureRetake.REPLAY;
    }

    @Override
    public void setVideoSink(VideoSink sink) {
        runs.setVideoSink(sink);
    }

    @Override
    public void setPictureTarget(PictureSize.Target target) {
        runs.setPictureTarget(target);
    }

    @Override
    public boolean surroundPending() {
        return runs.surroundPending();
    }

    /**
     * Whether the container's sound can only be played through ffmpeg.
     */
    boolean soundThroughFfmpeg() {
        // Decided from the container descriptor alone, without opening the file.
        return SilentVideoProbe.throughFfmpeg(getContainerTrackFactory());
    }

    @Override
    public boolean isStill() {
        return StillImageProbe.type(getContainerTrackFactory()) != null;
    }

    @Override
    public PictureRetake pictureRetake() {
        // Tracks whose whole output comes from ffmpeg: stills, containers LavaPlayer cannot sound,
        // or a chosen language run.
        if (isStill() || soundThroughFfmpeg() || throughFfmpeg) {
            // Pace is judged only for seekable tracks; any other track gets Step.NONE, so it is
            // never restarted for pace.
            FfmpegRuns.Step step = isSeekable() ? runs.judgePace() : FfmpegRuns.Step.NONE;
            // NO_PICTURE gives the picture up, but the step is not NONE, so the run below is still
            // restarted without it.
            if (step == FfmpegRuns.Step.NO_PICTURE) {
                runs.givePictureUp();
            }

            // A restart is due for any pace step, a picture still pending, or room freed for a
            // picture.
            boolean again = step != FfmpegRuns.Step.NONE || runs.picturePending() || runs.placeFreed();
            if (!again) return PictureRetake.NONE;
            // A seekable clip picks up where it is; anything else starts again.
            return !isStill() && isSeekable() ? PictureRetake.SEEK : PictureRetake.REPLAY;
        }

        // Here LavaPlayer decodes the sound and an ffmpeg copy carries only the picture. SMALLER
        // restarts that copy at the current spot. NO_PICTURE drops it while the sound plays on.
        FfmpegRuns.Step step = runs.judgePace();
        if (step == FfmpegRuns.Step.SMALLER) return PictureRetake.SEEK;
        if (step == FfmpegRuns.Step.NO_PICTURE) {
            runs.giveCopyUp();
            return PictureRetake.NONE;
        }

        VideoSink sink = runs.videoSink();
        // A picture is shown only when a sink exists, has screens and wants a picture.
        boolean showing = sink != null && sink.hasScreens() && sink.wantsPicture();
        // A picture left waiting for a screen starts over once one appears.
        if (awaitingScreen && showing) {
            return PictureRetake.REPLAY;
        }
        // takePlace is evaluated last, so room is claimed only when a shown picture would use it.
        return awaitingPlace && showing && runs.takePlace()
                ? PictureRetake.REPLAY : PictureRetake.NONE;
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        // Stills come first: they have no sound for LavaPlayer to decode.
        if (isStill()) {
            showStill(executor);
            return;
        }

        // Next come containers whose sound LavaPlayer cannot read; these always go through ffmpeg,
        // with no sound-only fallback.
        if (soundThroughFfmpeg()) {
            playThroughFfmpeg(executor);
            return;
        }

        VideoSink sink = runs.videoSink();
        URI url = fetchable(trackInfo.identifier);
        // A picture is possible only with a sink that wants one, video enabled, no live stream, a
        // fetchable URL and a container that may hold a picture.
        boolean pictureMayCome = sink != null && sink.wantsPicture()
                && SoundstageConfig.enableVideo()
                && !trackInfo.isStream && url != null
                && mayCarryPicture(getContainerTrackFactory());
        // Unlike pictureMayCome, this does not check the URL or container; it only says whether a
        // screen could show a picture now.
        boolean screen = sink != null && sink.wantsPicture() && sink.hasScreens()
                && SoundstageConfig.enableVideo();
        // Whether an audio choice is wanted and ffmpeg could honour it.
        boolean languages = audio.wanted() && !trackInfo.isStream && url != null
                && mayCarryPicture(getContainerTrackFactory())
                && sourceManager.streaming().ffmpegAvailable();

        // Without a screen, an audio choice still goes through ffmpeg.
        if (!screen && languages) {
            // Waits.SCREEN is used only when a picture could still come, so a screen appearing
            // later leads pictureRetake to replay.
            playLanguages(executor, pictureMayCome ? Waits.SCREEN : Waits.NOTHING);
            return;
        }
        // Without any chance of a picture, LavaPlayer plays the sound and the picture is
        // abandoned.
        if (!pictureMayCome) {
            playSoundOnly(executor);
            return;
        }

        WebMediaSourceManager.Streaming streaming = sourceManager.streaming();
        boolean ffmpeg = streaming.ffmpegAvailable();
        // A stop may arrive while these checks run; the track then ends without playing.
        if (runs.isStopped()) return;

        // Without a screen to show it on, the picture waits while the sound plays.
        if (!sink.hasScreens()) {
            // Waiting for a screen is pointless when no ffmpeg could ever show the picture.
            if (!ffmpeg) {
                playSoundOnly(executor);
                return;
            }
            // The flag is set before decoding starts, so pictureRetake sees it for the whole
            // playback.
            awaitingScreen = true;
            super.process(executor);
            return;
        }

        if (!ffmpeg) {
            LOGGER.info("Soundstage: {} plays with sound only: ffmpeg is not available.", describes);
            SoundOnlyFallbacks.report(trackInfo.identifier, "ffmpeg is not available");
            playSoundOnly(executor);
            return;
        }

        // Once the picture was given up, an audio choice is still honoured through ffmpeg;
        // otherwise only sound plays.
        if (runs.pictureGivenUp()) {
            if (languages) {
                playLanguages(executor, Waits.NOTHING);
            } else {
                playSoundOnly(executor);
            }
            return;
        }

        // No room for another picture: the sound plays, and the picture comes
        // when room is freed.
        if (!runs.takePlace()) {
            if (languages) {
                playLanguages(executor, Waits.PLACE);
            } else {
                playOwnPath(executor, Waits.PLACE);
            }
            return;
        }

        // soundOnly carries a plain reason for falling back, and failure carries an exception; at
        // most one ends up set.
        String soundOnly = null;
        Throwable failure = null;
        LoopbackRelay relay = null;
        try {
            // The probe and the copies both read relay.url() rather than the original URL.
            relay = sourceManager.relay(url, describes);
            MediaProbe media = streaming.probe(relay.url(), describes);
            // A stop during the probe ends the track here; the finally block still closes the
            // relay.
            if (runs.isStopped()) return;
            if (media == null) {
                soundOnly = "ffprobe is not available";
            } else if (!media.hasVideo() || !media.hasAudio()) {
                LOGGER.info("Soundstage: {} has {}, so it plays as an ordinary web track.",
                        describes, media.hasVideo() ? "no sound" : "no picture");
            } else {
                LOGGER.info("Soundstage: {} plays its picture through ffmpeg, read through a loopback relay.", describes);
                // The audio choice is seeded from the probed tracks before the copy starts,
                // because Copies reads audio.key().
                audio.begin(media.audioChoices());
                // Marks that a copy plays, so applyAudio answers SEEK.
                copyPlaying = true;
                // The relay is closed in finally only once runs.play returns.
                runs.play(executor, new Copies(relay.url(), media, toneMap(streaming, media)));
                return;
            }
        } catch (Exception | LinkageError e) {
            // Any failure falls back to sound only.
            failure = e;
            // LavaPlayer decodes from here on, so a later audio change must not be answered with a
            // seek.
            copyPlaying = false;
        } finally {
            if (relay != null) relay.close();
        }

        if (runs.isStopped()) return;
        if (failure != null) {
            // The sound resumes where the failed run had reached; a position of 0 or less leaves
            // the executor where it is.
            long resumeAt = runs.resumePosition(executor);
            String why = reasons(failure);
            LOGGER.warn("Soundstage: {} plays on with sound only, from {} ms: {}", describes, resumeAt, why);
            SoundOnlyFallbacks.report(trackInfo.identifier, why);
            if (resumeAt > 0) {
                executor.setPosition(resumeAt);
            }
        } else if (soundOnly != null) {
            LOGGER.info("Soundstage: {} plays with sound only: {}.", describes, soundOnly);
            SoundOnlyFallbacks.report(trackInfo.identifier, soundOnly);
        }
        // Every path that reaches here plays sound only and abandons the picture.
        playSoundOnly(executor);
    }

    private void showStill(LocalAudioTrackExecutor executor) throws Exception {
        URI url = fetchable(trackInfo.identifier);
        if (url == null) {
            throw new FriendlyException("That URL cannot be played.", COMMON, null);
        }
        WebMediaSourceManager.Streaming streaming = sourceManager.streaming();
        if (!streaming.ffmpegAvailable()) {
            throw new FriendlyException("This server can't show images.", COMMON, null);
        }

        StillImage.Header header = sourceManager.readStill(url);
        // The image is read again, and its type must match the one the container was detected
        // with; a changed type or failed read ends the track.
        if (header == null || header.type() != StillImageProbe.type(getContainerTrackFactory())) {
            throw new FriendlyException("That URL no longer serves the image it did.", COMMON, null);
        }
        // fits() is false for images over the stated bound or whose size cannot be read.
        if (!header.fits()) {
            throw new FriendlyException(
                    "That image is larger than 8192 by 8192 pixels, or its size cannot be read.",
                    COMMON, null);
        }

        if (runs.isStopped()) return;
        // When no picture is wanted, the picture is abandoned, but the silent soundtrack below
        // still plays.
        if (!runs.pictureMayCome()) {
            runs.abandonPicture();
        }

        LOGGER.debug("Soundstage: an image from {} ({}, {}x{}) shows on a silent soundtrack, read through a loopback relay.",
                host(trackInfo.identifier), header.type(), header.width(), header.height());
        // try-with-resources keeps the relay open until runs.play returns.
        try (LoopbackRelay relay = sourceManager.relay(url, describes)) {
            runs.play(executor, new StillCopies(header,
                    copy -> streaming.still(relay.url(), describes, header.type(), copy),
                    // An image has no sound, so silence plays under it.
                    () -> streaming.silence(describes, 0, Long.MAX_VALUE)));
        }
    }

    /**
     * Plays through ffmpeg, failing out when it cannot.
     */
    private void playThroughFfmpeg(LocalAudioTrackExecutor executor) throws Exception {
        // The plain form never asks for languages, so every failure throws instead of falling
        // back.
        playThroughFfmpeg(executor, false);
    }

    /**
     * @return whether it played; false when languages were asked for and the
     *         file holds fewer than two audio tracks.
     */
    private boolean playThroughFfmpeg(LocalAudioTrackExecutor executor, boolean languages) throws Exception {
        URI url = fetchable(trackInfo.identifier);
        if (url == null) {
            throw new FriendlyException("That URL cannot be played.", COMMON, null);
        }
        WebMediaSourceManager.Streaming streaming = sourceManager.streaming();
        if (!streaming.ffmpegAvailable()) {
            throw new FriendlyException(NEEDS_FFMPEG, COMMON, null);
        }
        try (LoopbackRelay relay = sourceManager.relay(url, describes)) {
            MediaProbe media = streaming.probe(relay.url(), describes);
            // A stop counts as played, so callers do not start a fallback.
            if (runs.isStopped()) return true;
            if (media == null) {
                throw new FriendlyException(NEEDS_FFMPEG, COMMON, null);
            }
            if (!media.hasVideo() && !media.hasAudio()) {
                throw new FriendlyException("That file has no picture or sound to play.", COMMON, null);
            }
            int entries = media.audioEntries().size();
            if (languages && entries < 2) {
                // With one audio track there is nothing to choose; the caller
                // plays it the usual way.
                audio.begin(media.audioChoices());
                return false;
            }
            // Without a picture to show, only the sound is copied.
            if (!media.hasVideo() || !runs.pictureMayCome()) {
                runs.abandonPicture();
            }
            // begin returns the key of the track that will play; it also names the track in the
            // log line.
            String key = audio.begin(media.audioChoices());
            // Both flags mark an ffmpeg-only run, so pictureRetake takes its first branch and
            // applyAudio answers SEEK.
            throughFfmpeg = true;
            copyPlaying = true;
            // For example, a file with 3 audio tracks logs "in <label>, one of its 3 audio
            // tracks"; a file without sound logs the silent soundtrack.
            LOGGER.info("Soundstage: {} plays through ffmpeg{}, read through a loopback relay.", describes,
                    !media.hasAudio() ? " on a silent soundtrack"
                            : entries > 1 ? " in " + AudioChoice.labelOf(key, media.audioChoices())
                            + ", one of its " + entries + " audio tracks"
                            : ", which reads its sound");
            // The copies may go on without a picture, and tone mapping is asked for only when
            // there is video.
            runs.play(executor, new Copies(relay.url(), media, media.hasVideo() && toneMap(streaming, media), true));
            return true;
        }
    }

    /**
     * Plays the file through ffmpeg so that its chosen audio track is heard,
     * and otherwise on LavaPlayer's own path.
     */
    private void playLanguages(LocalAudioTrackExecutor executor, Waits waits) throws Exception {
        boolean played;
        Throwable failure;
        // The failure is kept rather than thrown, so a stop can be checked before any fallback.
        try {
            played = playThroughFfmpeg(executor, true);
            failure = null;
        } catch (Exception | LinkageError e) {
            played = false;
            failure = e;
        }
        if (played || runs.isStopped()) return;
        // False with no failure means fewer than two audio tracks, so LavaPlayer plays the file
        // with no warning or report.
        if (failure == null) {
            playOwnPath(executor, waits);
            return;
        }

        // Back on LavaPlayer's decode, so back on its audio track.
        throughFfmpeg = false;
        copyPlaying = false;
        // The audio choice is withdrawn because LavaPlayer's decode plays only the audio track it
        // reads.
        audio.withdraw();
        long resumeAt = runs.resumePosition(executor);
        String why = reasons(failure);
        LOGGER.warn("Soundstage: {} plays on in the audio track LavaPlayer reads, from {} ms: {}",
                describes, resumeAt, why);
        SoundOnlyFallbacks.report(trackInfo.identifier, why);
        if (resumeAt > 0) executor.setPosition(resumeAt);
        playOwnPath(executor, waits);
    }

    /**
     * Plays on LavaPlayer's own path, noting what the picture waits for.
     */
    private void playOwnPath(LocalAudioTrackExecutor executor, Waits waits) throws Exception {
        // For SCREEN the picture is not abandoned, so a later screen can still bring it in by
        // replay.
        if (waits == Waits.SCREEN) {
            awaitingScreen = true;
            super.process(executor);
            return;
        }
        if (waits == Waits.PLACE) {
            LOGGER.info("Soundstage: {} plays with sound only for now: this server has no room for another"
                            + " picture yet; its picture comes when there is.",
                    describes);
            // The flag is set before the sound starts, so pictureRetake can claim room as soon as
            // it is freed.
            awaitingPlace = true;
        }
        playSoundOnly(executor);
    }

    private void playSoundOnly(LocalAudioTrackExecutor executor) throws Exception {
        // The picture is abandoned before decoding, so runs knows no picture run will come for
        // this play.
        runs.abandonPicture();
        super.process(executor);
    }

    @Override
    public void setPosition(long position) {
        // Seeks pass through runs, which is handed the superclass seek for LavaPlayer's decode.
        runs.seek(position, super::setPosition);
    }

    @Override
    public void stop() {
        // Stops pass through runs in the same way, with the superclass stop handed over.
        runs.stop(super::stop);
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // A clone shares only the track info, container and manager; its runs, flags and audio
        // choice start fresh.
        return new WebMediaTrack(trackInfo, getContainerTrackFactory(), sourceManager);
    }

    /**
     * Whether a file of this container could hold a picture.
     */
    static boolean mayCarryPicture(MediaContainerDescriptor container) {
        // A null container or probe gives false. Names must match exactly: "mp4" passes, any other
        // probe name does not.
        return container != null
                && container.probe != null
                && PICTURE_CONTAINERS.contains(container.probe.getName());
    }

    /**
     * The identifier as a URI ffmpeg will be allowed to open, or null.
     */
    static URI fetchable(String identifier) {
        try {
            // A null identifier makes the URI constructor throw NullPointerException, which yields
            // null like a malformed one.
            URI url = new URI(identifier);
            return WebMediaFetch.isFetchable(url) ? url : null;
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The host alone, for logs.
     */
    private static String host(String identifier) {
        try {
            // A URI with no host, such as a relative path, logs as an unnamed host.
            String host = new URI(identifier).getHost();
            return host == null ? "an unnamed host" : host;
        } catch (URISyntaxException | NullPointerException e) {
            return "an unnamed host";
        }
    }

    /**
     * Whether an HDR picture can be tone-mapped; false, with a warning, when
     * this ffmpeg cannot.
     */
    private boolean toneMap(WebMediaSourceManager.Streaming streaming, MediaProbe media) throws InterruptedException {
        // SDR pictures are never tone-mapped and log no warning.
        if (!media.colour().isHdr()) return false;
        List<String> missing = streaming.missingToneMapFilters();
        // Only an empty list of missing filters allows tone mapping; null and a non-empty list
        // both lead to the warning.
        if (missing != null && missing.isEmpty()) return true;

        LOGGER.warn("Soundstage: {} is HDR ({}), but this ffmpeg cannot tone-map it, so its picture"
                        + " will look washed out.",
                describes, media.colour().describe());
        return false;
    }

    /**
     * What stopped a run, as a chain of causes with URLs removed.
     */
    private static String reasons(Throwable failure) {
        // A FriendlyException's cause says more than its message.
        Throwable first = failure instanceof FriendlyException && failure.getCause() != null
                ? failure.getCause() : failure;

        // The 600-character cap is checked before each append, so the text may run past it by one
        // message.
        StringBuilder text = new StringBuilder();
        for (Throwable at = first; at != null && text.length() < 600; at = at.getCause()) {
            if (!text.isEmpty()) text.append(" <- ");
            // A message-less link shows its simple class name. For example, an exception with
            // message "a" caused by a NullPointerException without one gives "a <-
            // NullPointerException".
            text.append(at.getMessage() == null ? at.getClass().getSimpleName() : at.getMessage());
            // An exception that names itself as its cause is not followed round again.
            if (at.getCause() == at) break;
        }
        // URLs are removed from the joined text before it reaches logs and reports.
        return FfmpegCommand.withoutUrls(text.toString());
    }

    /**
     * Starts ffmpeg copies of the file through the relay.
     */
    private final class Copies implements FfmpegRuns.Source {
        /** Where the copies are read from. */
        private final URI relay;
        private final MediaProbe media;
        private final boolean toneMap;
        /** Whether the copies may play without their picture. */
        private final boolean pictureOptional;

        /**
         * The picture copy started from process uses this form, so its picture is not optional.
         */
        Copies(URI relay, MediaProbe media, boolean toneMap) {
            this(relay, media, toneMap, false);
        }

        Copies(URI relay, MediaProbe media, boolean toneMap, boolean pictureOptional) {
            this.relay = relay;
            this.media = media;
            this.toneMap = toneMap;
            this.pictureOptional = pictureOptional;
        }

        @Override
        public boolean hasSurroundTrack() {
            // Surround is judged on the chosen audio track, not on the file's first track.
            return media.withAudio(audio.key()).surroundSound().isPresent();
        }

        @Override
        public boolean pictureOptional() {
            return pictureOptional;
        }

        @Override
        public Ffmpeg.Transcode start(long startMillis, FfmpegRuns.Sizing sizing, boolean surround, boolean picture) throws IOException {
            try {
                WebMediaSourceManager.Streaming streaming = sourceManager.streaming();
                if (!picture && !media.hasAudio()) {
                    // Neither picture nor sound: silence for the file's length.
                    return streaming.silence(describes, startMillis, media.durationMillis());
                }
                // Surround follows the chosen audio track.
                MediaProbe chosen = media.withAudio(audio.key());
                // A sound-only run asks ffmpeg for the chosen track with the picture left out.
                MediaProbe probe = picture ? chosen : chosen.withoutPicture();
                // Sizing gets the picture width and video height only when a picture is wanted;
                // otherwise null is passed.
                return streaming.start(relay, describes, startMillis,
                        picture ? sizing.copy(media.pictureWidth(), media.videoHeight()) : null,
                        surround ? probe.withSurround() : probe, picture && toneMap);
            } catch (IOException e) {
                // Ffmpeg.forget() runs before the error is rethrown with a fixed message and the
                // original as its cause.
                Ffmpeg.forget();
                throw new IOException("ffmpeg could not be started", e);
            }
        }

        @Override
        public boolean hasVideo() {
            return media.hasVideo();
        }

        @Override
        public FfmpegRuns.Next ended(FfmpegRuns.RunEnd end) throws IOException {
            // Exits other than 0 and -1 count as failures.
            boolean failed = end.exit() != 0 && end.exit() != -1;

            // If sound came out, ending within 2000 ms of the track's end counts as finished even
            // after a failed exit, which is only logged. With length 60000, sound ending at 57000
            // throws (57000 < 58000), and 58500 ends.
            if (end.producedSound()) {
                if (!stopsShort(end.soundEndMillis())) {
                    if (failed) {
                        LOGGER.warn("Soundstage: ffmpeg exited {} at the end of {}.", end.exit(), describes);
                    }
                    return FfmpegRuns.Next.END;
                }
                throw new IOException("its sound stopped at " + end.soundEndMillis() + " ms of "
                        + trackInfo.length + " (ffmpeg exit " + end.exit() + ")");
            }
            // A run that produced no sound is an error if ffmpeg failed or it started before the
            // final margin; a clean start inside the last 2000 ms simply ends.
            if (failed || stopsShort(end.startMillis())) {
                throw new IOException("a copy from " + end.startMillis() + " ms played nothing"
                        + " (ffmpeg exit " + end.exit() + ")");
            }
            return FfmpegRuns.Next.END;
        }

        private boolean stopsShort(long atMillis) {
            // An unknown length (Long.MAX_VALUE) never counts as stopping short.
            return trackInfo.length != Long.MAX_VALUE
                    && atMillis < trackInfo.length - SHORT_END_MARGIN_MILLIS;
        }
    }
}
