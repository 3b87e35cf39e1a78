/*
 * Plays one file from the media folder through ffmpeg. Each play, process checks the config and
 * resolves the name again, then sends images to showStill; other files are probed, and a failed
 * probe falls back to sound only. A successful probe fixes the audio stream through
 * TrackAudioChoice and decides whether a picture may come, then hands a Copies source to
 * FfmpegRuns.play. FfmpegRuns calls Copies.start for each ffmpeg run, and the first run with a
 * picture settles tone mapping and starts subtitles. Seeking, stopping and picture retakes are
 * passed on to the same FfmpegRuns.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.audio.video.SubtitleSource;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.StillImage;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.DelegatedAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file from the media folder, played through ffmpeg and reached by its name. This one knows the
 * file as a whole: what it holds, whether a picture can be shown, and which audio it should play.
 * Finding ffmpeg, running it and recovering from its problems is {@link FfmpegRuns}.
 *
 * <p>A still image is shown on a silent soundtrack.
 */
public final class FfmpegMediaTrack extends DelegatedAudioTrack implements VideoCapableTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Shared across files. */
    static final ExecutorService SUBTITLE_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        // Daemon threads, so subtitle extraction never keeps the JVM alive on its own; the cached
        // pool makes threads as needed and reuses idle ones.
        final Thread thread = new Thread(runnable, "Soundstage-Subtitles");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;
    private final MediaFolderSourceManager sourceManager;
    private final FfmpegRuns runs;
    /**
     * Fixed from the name alone, at construction; it picks the showStill path and makes a retake
     * REPLAY rather than SEEK.
     */
    private final boolean still;
    /** Which of the file's audio tracks is playing, and the player's pick, when it has one. */
    private final TrackAudioChoice audio;

    FfmpegMediaTrack(AudioTrackInfo trackInfo, String name, MediaFolderSourceManager sourceManager) {
        super(trackInfo);
        this.name = name;
        this.sourceManager = sourceManager;
        this.still = StillImage.isImageName(name);
        // The label names the file in FfmpegRuns' messages, for example "media file clip.mkv"; the
        // flag tells it the source is an image.
        this.runs = new FfmpegRuns((still ? "image " : "media file ") + name, still);
        this.audio = new TrackAudioChoice(trackInfo.identifier);
    }

    @Override
    public void setSoundChoices(SoundChoices choices) {
        audio.host(choices);
    }

    @Override
    public java.util.List<AudioChoice.Entry> audioEntries() {
        return audio.entries();
    }

    @Override
    public String audioKey() {
        return audio.key();
    }

    @Override
    public PictureRetake applyAudio() {
        // A true result from reapply is answered with a SEEK retake; false leaves the picture
        // alone.
        return audio.reapply() ? PictureRetake.SEEK : PictureRetake.NONE;
    }

    @Override
    public boolean isStill() {
        return still;
    }

    String name() {
        return name;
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

    @Override
    public PictureRetake pictureRetake() {
        // A retake is asked for when judgePace gives any step but NONE, or a picture is still
        // pending, or a place was freed. NO_PICTURE first gives the picture up, so the retake that
        // follows runs without one.
        final FfmpegRuns.Step step = runs.judgePace();
        if (step == FfmpegRuns.Step.NO_PICTURE) {
            runs.givePictureUp();
        }
        final boolean again = step != FfmpegRuns.Step.NONE
                || runs.picturePending() || runs.placeFreed();
        if (!again) {
            return PictureRetake.NONE;
        }
        return still ? PictureRetake.REPLAY : PictureRetake.SEEK;
    }

    @Override
    public void process(LocalAudioTrackExecutor localExecutor) throws Exception {
        // Checked at every play, so tracks queued before the option was turned off fail here too.
        if (!SoundstageConfig.enableMediaFolder()) {
            throw new FriendlyException("Media files are turned off on this server.", FriendlyException.Severity.COMMON, null);
        }
        // The name is resolved again at play time, since the file can be removed after the track
        // was queued.
        final Path file = MediaFolder.resolve(name).orElse(null);
        if (file == null) {
            LOGGER.warn("Soundstage: media file {} is no longer in the media folder.", name);
            throw new FriendlyException("That media file is no longer in the media folder.", FriendlyException.Severity.COMMON, null);
        }
        // Images never reach the probe; their size and type come from the header in showStill.
        if (still) {
            showStill(file, localExecutor);
            return;
        }
        final MediaProbe media = sourceManager.probe(file, name);
        if (media == null) {
            // Without a probe the file plays as sound only.
            SoundOnlyFallbacks.report(trackInfo.identifier, "ffmpeg or ffprobe is not available");
            // The picture is abandoned before delegating, so FfmpegRuns stops waiting for a
            // picture this play will never have.
            runs.abandonPicture();
            processDelegate(sourceManager.readSoundOnly(file, name), localExecutor);
            return;
        }
        if (!media.hasAudio() && !media.hasVideo()) {
            throw new FriendlyException("That media file has no sound or picture to play.", FriendlyException.Severity.COMMON, null);
        }
        if (!media.hasAudio()) {
            LOGGER.info("Soundstage: media file {} has no sound; its picture plays on a silent soundtrack.", name);
        }
        // begin picks the key of the stream to play from the probe's choices; the label is used
        // only in the log line below.
        final String key = audio.begin(media.audioChoices());
        final String playing = AudioChoice.labelOf(key, media.audioChoices());
        final int entries = media.audioEntries().size();
        // For example, stream 1 with 6 channels, language "eng", in a file with 3 audio entries
        // logs "audio stream 1: 6 channels, eng, mixed to stereo, <label>, one of 3 audio tracks".
        // A single channel also gets "mixed to stereo"; only 2 channels do not.
        media.withAudio(key).sound().ifPresent(sound -> LOGGER.info(
                "Soundstage: media file {} plays audio stream {}: {} {}, {}{}{}.",
                name, sound.index(), sound.channels(), sound.channels() == 1 ? "channel" : "channels",
                sound.language() == null ? "no language" : sound.language(),
                sound.channels() == 2 ? "" : ", mixed to stereo",
                entries > 1 ? ", " + playing + ", one of " + entries + " audio tracks" : ""));
        // Sound still plays after this; only the picture half is dropped.
        if (!media.hasVideo() || !runs.pictureMayCome()) {
            runs.abandonPicture();
        }
        // Only text subtitles are shown.
        if (media.hasOnlyImageSubtitles()) {
            LOGGER.info("Soundstage: media file {} has subtitles, but they are images, "
                    + "which this mod does not show.", name);
        }
        // Copies keeps the probe, so every later run from a seek or retake reuses it rather than
        // probing the file again.
        runs.play(localExecutor, new Copies(file, media));
    }

    /** Shows one still picture on a silent soundtrack. */
    private void showStill(Path file, LocalAudioTrackExecutor localExecutor) throws Exception {
        final StillImage.Header header = sourceManager.readStill(file);
        // A null header is reported as not PNG or JPEG, and fits false as too large or unreadable,
        // before ffmpeg is looked at.
        if (header == null) {
            throw new FriendlyException("That file is not a PNG or JPEG image.", FriendlyException.Severity.COMMON, null);
        }
        if (!header.fits()) {
            throw new FriendlyException(
                    "That image is larger than 8192 by 8192 pixels, or its size cannot be read.",
                    FriendlyException.Severity.COMMON, null);
        }
        // Checked after the header, so a bad image reports its own problem even where ffmpeg is
        // missing.
        if (!sourceManager.ffmpegAvailable()) {
            throw new FriendlyException("This server can't show images.", FriendlyException.Severity.COMMON, null);
        }
        if (!runs.pictureMayCome()) {
            runs.abandonPicture();
        }
        LOGGER.debug("Soundstage: image {} ({}, {}x{}) shows on a silent soundtrack.",
                name, header.type(), header.width(), header.height());
        // The silence runs from 0 to Long.MAX_VALUE, so the soundtrack has no end of its own.
        runs.play(localExecutor, new StillCopies(header,
                copy -> sourceManager.still(file, name, header.type(), copy),
                () -> sourceManager.silence(name, 0, Long.MAX_VALUE)));
    }

    /** Offers this file's text subtitles to the picture's sink. */
    private void startSubtitles(Path file, MediaProbe media) {
        final VideoSink sink = runs.videoSink();
        // Without a sink there is nowhere to show cues, so no options are offered.
        if (sink == null) {
            return;
        }
        final List<MediaProbe.Subtitle> text = media.textSubtitles();
        if (text.isEmpty()) {
            // Logged only for video files whose lack of text subtitles was not already explained
            // by the image-subtitle message in process.
            if (media.hasVideo() && !media.hasOnlyImageSubtitles()) {
                LOGGER.info("Soundstage: media file {} has no text subtitles.", name);
            }
            return;
        }
        // Built once per file; each key is "s:" plus the stream index, so stream 3 gives "s:3".
        final java.util.List<SubtitleChoice.Option> options = text.stream()
                .map(sub -> new SubtitleChoice.Option(subtitleKey(sub),
                        SubtitleChoice.mediaLabel(sub.language(), sub.title(), sub.forced())))
                .toList();
        sink.subtitleSource(new SubtitleSource() {

            @Override
            public java.util.List<SubtitleChoice.Option> options() {
                return options;
            }

            @Override
            public String autoKey(String playerLanguage) {
                // The probe's pick for the player's language, mapped to the same key form; null
                // when it has none.
                return media.subtitle(playerLanguage).map(FfmpegMediaTrack::subtitleKey).orElse(null);
            }

            @Override
            public void start(String key, java.util.function.Consumer<com.callaza.soundstage.core.video.CueTrack> deliver,
                    java.util.function.BooleanSupplier wanted) {
                // Extraction stops once the track stops or the subtitle is no longer wanted.
                final java.util.function.BooleanSupplier stillWanted =
                        () -> !runs.isStopped() && wanted.getAsBoolean();
                // A key that matches no text stream starts nothing.
                text.stream().filter(sub -> subtitleKey(sub).equals(key)).findFirst()
                        .ifPresent(subtitle -> SUBTITLE_EXECUTOR.execute(() -> {
                            // Asked again on the executor thread, since the track may have stopped
                            // or the choice changed while the task waited.
                            if (!stillWanted.getAsBoolean()) {
                                return;
                            }
                            LOGGER.info("Soundstage: media file {} shows subtitle stream {} ({}, {}).",
                                    name, subtitle.index(), subtitle.codec(),
                                    subtitle.language() == null || subtitle.language().isEmpty()
                                            ? "no language" : subtitle.language());
                            // stillWanted goes to the extractor too, so it can stop partway
                            // through.
                            Ffmpeg.subtitles(file, name, subtitle, stillWanted, deliver);
                        }));
            }
        });
    }

    private static String subtitleKey(MediaProbe.Subtitle subtitle) {
        // start finds its stream by this key, so options, autoKey and start must all build keys
        // here.
        return "s:" + subtitle.index();
    }

    /**
     * Decides whether this file's HDR picture is tone-mapped to SDR, logging why when it is not.
     *
     * @return whether this copy's picture is tone-mapped
     */
    private boolean toneMap(MediaProbe media) throws InterruptedException {
        // Only a file with video and HDR colour is considered; everything else plays untouched.
        if (!media.hasVideo() || !media.colour().isHdr()) {
            return false;
        }
        final String colour = media.colour().describe();
        // null means ffmpeg's filter list could not be read; an empty list means every needed
        // filter is there.
        final java.util.List<String> missing = sourceManager.missingToneMapFilters();
        if (missing == null) {
            LOGGER.warn("Soundstage: media file {} is HDR ({}), but ffmpeg's list of filters could "
                    + "not be read, so its picture will look washed out this time.", name, colour);
            return false;
        }
        if (!missing.isEmpty()) {
            LOGGER.warn("Soundstage: media file {} is HDR ({}), but this ffmpeg has no {} filter, "
                    + "so its picture will look washed out. An ffmpeg built with libzimg has it.",
                    name, colour, String.join(" or ", missing));
            return false;
        }
        // Tone mapping still goes ahead here; the warning only explains why its colours will look
        // off.
        if (media.colour().colourWillBeOff()) {
            LOGGER.warn("Soundstage: media file {} is Dolby Vision profile {} with no HDR10 base "
                    + "layer; it plays tone-mapped as HDR10, so its brightness is right but its "
                    + "colours will be off.", name, media.colour().dolbyVisionProfile());
        } else {
            LOGGER.info("Soundstage: media file {} is HDR ({}); its picture is tone-mapped to SDR.",
                    name, colour);
        }
        return true;
    }

    @Override
    public void setPosition(long position) {
        // FfmpegRuns is given super.setPosition as the step to take and decides when to call it.
        runs.seek(position, value -> super.setPosition(value));
    }

    @Override
    public void stop() {
        // As with seeking, FfmpegRuns decides when super.stop runs.
        runs.stop(() -> super.stop());
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone builds its own FfmpegRuns and audio choice in the constructor and shares only
        // the info, name and source manager.
        return new FfmpegMediaTrack(trackInfo, name, sourceManager);
    }

    @Override
    public AudioSourceManager getSourceManager() {
        return sourceManager;
    }

    /** This file as {@link FfmpegRuns} starts runs of it. */
    private final class Copies implements FfmpegRuns.Source {

        private final Path file;
        private final MediaProbe media;
        /** Whether the picture is tone-mapped, or {@code null} until that has been decided. */
        private Boolean toneMapped;
        /** Subtitles are started by the first copy that shows the picture. */
        private boolean subtitlesStarted;

        Copies(Path file, MediaProbe media) {
            this.file = file;
            this.media = media;
        }

        @Override
        public boolean hasSurroundTrack() {
            // Asked of the audio track currently chosen.
            return media.withAudio(audio.key()).surroundSound().isPresent();
        }

        @Override
        public boolean pictureOptional() {
            // A media file may always fall back to a run without a picture.
            return true;
        }

        @Override
        public Ffmpeg.Transcode start(long startMillis,
                FfmpegRuns.Sizing sizing, boolean surround, boolean picture) throws InterruptedException {
            // The audio key is read at each start, so a newly chosen stream takes effect from the
            // next run.
            MediaProbe chosen = media.withAudio(audio.key());
            final MediaProbe probe = picture ? chosen : chosen.withoutPicture();
            // Decided once, by the first copy that shows the picture.
            if (picture && toneMapped == null) {
                // Runs without a picture leave this undecided; the first picture run decides it
                // and every later run reuses the answer.
                toneMapped = toneMap(media);
            }
            if (picture && !subtitlesStarted) {
                subtitlesStarted = true;
                startSubtitles(file, media);
            }
            // A size is asked of sizing only for picture runs, from the probe's picture width and
            // video height.
            final PictureSize.Copy size = picture
                    ? sizing.copy(media.pictureWidth(), media.videoHeight()) : null;
            try {
                // No sound and no picture: the file's length plays as silence, without ffmpeg.
                if (!picture && !media.hasAudio()) {
                    // The silence spans from startMillis to the file's duration, so a seek halfway
                    // through a silent file plays its remaining half.
                    return sourceManager.silence(name, startMillis, media.durationMillis());
                }
                // Tone mapping applies only when this run shows the picture and the decision above
                // was true.
                return sourceManager.transcode(file, name, startMillis, size,
                        surround ? probe.withSurround() : probe,
                        picture && Boolean.TRUE.equals(toneMapped));
            } catch (IOException e) {
                // ffmpeg may have gone; it is looked for again next time.
                Ffmpeg.forget();
                LOGGER.warn("Soundstage: ffmpeg could not be started to play media file {}", name, e);
                throw new FriendlyException("That media file could not be started.", FriendlyException.Severity.SUSPICIOUS, e);
            }
        }

        @Override
        public boolean hasVideo() {
            return media.hasVideo();
        }

        @Override
        public FfmpegRuns.Next ended(FfmpegRuns.RunEnd end) {
            // An exit of -1 is only logged and ends the track normally; any other nonzero exit
            // fails it, and 0 ends it.
            if (end.exit() == -1) {
                LOGGER.warn("Soundstage: ffmpeg closed its output for media file {} but did not exit; stopping it.", name);
            } else if (end.exit() != 0) {
                LOGGER.warn("Soundstage: ffmpeg stopped with exit {} playing media file {}.", end.exit(), name);
                throw new FriendlyException("That media file stopped with an error.", FriendlyException.Severity.SUSPICIOUS, null);
            }
            return FfmpegRuns.Next.END;
        }
    }
}
