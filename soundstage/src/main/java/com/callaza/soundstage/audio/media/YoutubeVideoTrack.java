package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.audio.video.SubtitleSource;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.YoutubeAudioTracks;
import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.callaza.soundstage.core.video.YoutubeStreams;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A YouTube video played for its picture and its sound.
 *
 * The picture plays through ffmpeg ({@link FfmpegRuns}) when a sink wants it,
 * ffmpeg is available and this server has room for it; otherwise the video
 * plays with sound only. A video whose audio is offered in several languages
 * can play a chosen dub instead of its original audio.
 */
public final class YoutubeVideoTrack extends YoutubeAudioTrack implements VideoCapableTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    // The most times one video's streams are resolved.
    static final int MAX_RESOLUTIONS = 8;

    // A copy that stops more than this short of the track's end is taken as
    // having stopped short, and its streams are resolved again.
    static final long SHORT_END_MARGIN_MILLIS = 2000;

    // Reported when ffmpeg refused the media server's certificate before
    // producing any sound.
    static final String CERTIFICATE_REFUSED = "ffmpeg could not verify the certificate of"
            + " YouTube's media server; most likely its TLS library has no trusted certificates"
            + " to check against, as some older and minimal ffmpeg builds have none";

    private final YoutubeVideoSourceManager sourceManager;
    private final FfmpegRuns runs;

    // Set while the sink wanted a picture but had no screens: the picture is
    // retaken once a screen shows it.
    private volatile boolean awaitingScreen;

    // Set while this server had no room for another picture: the picture is
    // retaken once a place can be taken.
    private volatile boolean awaitingPlace;

    // The audio language this track plays.
    private final TrackAudioChoice audio;

    YoutubeVideoTrack(AudioTrackInfo trackInfo, final YoutubeVideoSourceManager sourceManager) {
        super(trackInfo, sourceManager);
        this.sourceManager = sourceManager;
        this.runs = new FfmpegRuns("YouTube video " + trackInfo.identifier);
        this.audio = new TrackAudioChoice(trackInfo.identifier);
    }

    public void setSoundChoices(SoundChoices choices) {
        audio.host(choices);
    }

    public List<AudioChoice.Entry> audioEntries() {
        return audio.entries();
    }

    public String audioKey() {
        return audio.key();
    }

    /**
     * Replaying is needed only when reapply reports a change.
     */
    public PictureRetake applyAudio() {
        return audio.reapply() ? PictureRetake.REPLAY : PictureRetake.NONE;
    }

    /**
     * The dubbed track to play; null when there are fewer than two tracks, or
     * when the chosen one is the original.
     */
    private YoutubeAudioTracks.Track offer(List<YoutubeAudioTracks.Track> tracks) {
        // With a single audio track there is nothing to choose.
        if (tracks.size() < 2)
          return null;
        final var key = audio.begin(YoutubeAudioTracks.choices(tracks));
        final var dub = YoutubeAudioTracks.byKey(tracks, key).orElse(null);
        // When the original is chosen, or the key matches no track, the track plays normally.
        if (dub == null || dub.original())
          return null;
        LOGGER.info("Soundstage: YouTube video {} plays its {} audio, one of {} tracks.",
                trackInfo.identifier, dub.label(), tracks.size());
        return dub;
    }

    /**
     * Plays the dubbed audio as sound alone through ffmpeg; falls back to the
     * original audio when it cannot be resolved or played.
     */
    private void playDub(LocalAudioTrackExecutor executor, YoutubeVideoSourceManager.Streaming streaming, YoutubeAudioTracks.Track dub) throws Exception {
        final YoutubeStreams.Streams streams;
        try {
            streams = streaming.resolveSound(sourceManager, trackInfo.identifier, getUserData(), runs.surroundWanted(), dub);
        } catch (final IOException e) {
            // A failure that arrives after stop is neither reported nor followed by a fallback.
            if (runs.isStopped())
              return;
            LOGGER.warn("Soundstage: YouTube video {} plays its original audio: no client gave its {} audio as a stream of its own ({}).",
                    trackInfo.identifier, dub.label(), e.getMessage());
            playSoundOnly(executor);
            return;
        }
        if (runs.isStopped())
          return;
        LOGGER.info("Soundstage: YouTube video {} plays its {} audio through ffmpeg, from {}.",
                trackInfo.identifier, dub.label(), streams.client());

        try {
            runs.play(executor, new Streamed(streams, dub, true));
        } catch (final Exception | LinkageError e) {
            if (runs.isStopped())
              return;
            // The position is read before the fallback starts, so the sound resumes where the copy
            // got to.
            final var at = runs.resumePosition(executor);
            final var why = reasons(e);
            LOGGER.warn("Soundstage: YouTube video {} plays on in its original audio, from {} ms: {}",
                    trackInfo.identifier, at, why);
            SoundOnlyFallbacks.report(trackInfo.identifier, why);
            // The position is set only when the copy got past the start; at 0 the track starts
            // from the beginning anyway.
            if (at > 0)
              executor.setPosition(at);
            playSoundOnly(executor);
        }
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
        // The pace judged for the running copy: a smaller picture, or none.
        final var judged = runs.judgePace();
        if (judged == FfmpegRuns.Step.SMALLER)
            return PictureRetake.SEEK;
        if (judged == FfmpegRuns.Step.NO_PICTURE) {
            // The running copy is given up, and no retake follows.
            runs.giveCopyUp();
            return PictureRetake.NONE;
        }
        // A screen showed up, or a place came free: the picture is played
        // from here on.
        final var sink = runs.videoSink();
        final var held = sink != null && sink.hasScreens() && sink.wantsPicture();
        // An awaited screen needs no place to be taken here.
        if (awaitingScreen && held)
            return PictureRetake.REPLAY;
        // takePlace is evaluated last, so a place is taken only when a screen is present and a
        // picture is wanted.
        return awaitingPlace && held && runs.takePlace() ? PictureRetake.REPLAY : PictureRetake.NONE;
    }

    @Override
    public void process(final LocalAudioTrackExecutor executor) throws Exception {
        final var streaming = sourceManager.streaming();
        // Streams, and any setup without ffmpeg, skip the choice of dubs, because dubbed audio
        // plays only through ffmpeg.
        if (!trackInfo.isStream && streaming.ffmpegAvailable()) {
            // Audio tracks already known are used; otherwise they are asked for
            // only when a choice of audio is wanted.
            var tracks = streaming.audioTracksKept(sourceManager, trackInfo.identifier);
            if (tracks == null && audio.wanted()) {
                tracks = streaming.audioTracks(sourceManager, trackInfo.identifier, getUserData());
            }
            if (tracks != null) {
                play(executor, streaming, offer(tracks));
                return;
            }
            // Still unknown: they are offered when a resolve sees them.
            try (AutoCloseable keeping = streaming.whenAudioTracksSeen(sourceManager, trackInfo.identifier, this::offer)) {
                play(executor, streaming, null);
            }
            return;
        }
        play(executor, streaming, null);
    }

    private void play(final LocalAudioTrackExecutor executor, final YoutubeVideoSourceManager.Streaming streaming, YoutubeAudioTracks.Track dub) throws Exception {
        final var sink = runs.videoSink();
        if (runs.isStopped())
          return;
        if (sink != null && sink.wantsPicture() && !trackInfo.isStream) {
            final var hasFfmpeg = streaming.ffmpegAvailable();
            // Stop may have come while ffmpeg's availability was being checked.
            if (runs.isStopped())
              return;
            if (!sink.hasScreens()) {
                // Without ffmpeg there is no picture to wait for.
                if (!hasFfmpeg) {
                    playSoundOnly(executor);
                    return;
                }
                // Plays the sound until a screen shows up.
                awaitingScreen = true;
                if (dub != null) {
                    playDub(executor, streaming, dub);
                    return;
                }
                super.process(executor);
                return;
            }
            if (!hasFfmpeg) {
                LOGGER.info("Soundstage: YouTube video {} plays with sound only: ffmpeg is not available.", trackInfo.identifier);
                SoundOnlyFallbacks.report(trackInfo.identifier, "ffmpeg is not available");
                playSoundOnly(executor);
                return;
            }
            // A picture given up earlier stays given up for this track.
            if (runs.pictureGivenUp()) {
                playSoundOnly(executor, streaming, dub);
                return;
            }
            // Once awaitingPlace is set, pictureRetake can bring the picture back when a place
            // frees up.
            if (!runs.takePlace()) {
                LOGGER.info("Soundstage: YouTube video {} plays with sound only for now: this server has no room for another picture yet; its picture comes when there is.", trackInfo.identifier);
                awaitingPlace = true;
                playSoundOnly(executor, streaming, dub);
                return;
            }

            final YoutubeStreams.Streams streams;
            try {
                streams = streaming.resolve(sourceManager, trackInfo.identifier, runs.formatHeight(), getUserData(), runs.surroundWanted(), dub);
            } catch (final IOException e) {
                if (runs.isStopped())
                  return;
                LOGGER.warn("Soundstage: YouTube video {} plays with sound only: no client gave its picture and its sound as separate streams ({}).", trackInfo.identifier, e.getMessage());
                SoundOnlyFallbacks.report(trackInfo.identifier, "no client gave its picture and its sound as separate streams (" + e.getMessage() + ")");
                playSoundOnly(executor, streaming, dub);
                return;
            }
            // Stopped while the streams were being resolved.
            if (runs.isStopped())
              return;
            LOGGER.info("Soundstage: YouTube video {} plays its picture through ffmpeg: {} lines from {}.", trackInfo.identifier, streams.videoHeight(), streams.client());
            startCaptions(streaming, streams);

            try {
                runs.play(executor, new Streamed(streams, dub, false));
            } catch (final Exception | LinkageError e) {
                // A failure after stop is left silent; the track does not go on as sound.
                if (runs.isStopped())
                  return;
                // What could not be played as video is played on as sound,
                // from where it got to; the picture is given up.
                final var at = runs.resumePosition(executor);
                final var why = reasons(e);
                LOGGER.warn("Soundstage: YouTube video {} plays on with sound only, from {} ms: {}", trackInfo.identifier, at, why);
                SoundOnlyFallbacks.report(trackInfo.identifier, why);
                // Abandoned before sound-only playback, so later checks do not try to bring this
                // picture back.
                runs.abandonPicture();
                if (at > 0)
                  executor.setPosition(at);
                super.process(executor);
            }
            return;
        }

        playSoundOnly(executor, streaming, dub);
    }

    /**
     * Offers the video's captions to the sink; a chosen track is fetched on
     * the subtitle executor and delivered while it is still wanted.
     */
    private void startCaptions(final YoutubeVideoSourceManager.Streaming streaming, final YoutubeStreams.Streams streams) {
        final var sink = runs.videoSink();
        if (sink == null)
          return;
        final var tracks = streams.captions();
        if (tracks.isEmpty())
          return;
        final List<SubtitleChoice.Option> options = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
          options.add(new SubtitleChoice.Option(captionKey(tracks.get(i)), tracks.get(i).name()));
        }
        sink.subtitleSource(new SubtitleSource() {

          public List<SubtitleChoice.Option> options() {
            return options;
          }

          public String autoKey(final String playerLanguage) {
            return YoutubeCaptions.choose(tracks, playerLanguage).map(YoutubeVideoTrack::captionKey).orElse(null);
          }

          public void start(final String key, final Consumer<CueTrack> deliver, final BooleanSupplier wanted) {
            // Only the first track with a matching key is fetched; an unknown key fetches nothing.
            tracks.stream().filter(t -> captionKey(t).equals(key)).findFirst().ifPresent(t -> FfmpegMediaTrack.SUBTITLE_EXECUTOR.execute(() -> {
              // Checked again on the executor, since the track may have stopped or the choice may
              // have changed while the task was queued.
              if (runs.isStopped() || !wanted.getAsBoolean())
                return;
              final var fetched = streaming.captions(sourceManager, t, trackInfo.identifier);
              // Captions with no cues are never delivered.
              if (fetched.cues().isEmpty())
                return;
              // Stopped while the cues were being fetched.
              if (runs.isStopped())
                return;
              // The choice may have changed while the fetch ran.
              if (wanted.getAsBoolean())
                deliver.accept(fetched);
            }));
          }
        });
    }

    private static String captionKey(final YoutubeCaptions.Track track) {
        return "yt:" + track.languageCode() + (track.autoGenerated() ? ":asr" : "");
    }

    /**
     * Plays the sound alone, in the dub when there is one; the picture is
     * given up.
     */
    private void playSoundOnly(LocalAudioTrackExecutor executor, YoutubeVideoSourceManager.Streaming streaming, YoutubeAudioTracks.Track dub) throws Exception {
        if (dub == null) {
            playSoundOnly(executor);
            return;
        }
        // playDub falls back to the original audio by itself when the dub fails.
        runs.abandonPicture();
        playDub(executor, streaming, dub);
    }

    private void playSoundOnly(LocalAudioTrackExecutor executor) throws Exception {
        runs.abandonPicture();
        super.process(executor);
    }

    @Override
    public void setPosition(long position) {
        runs.seek(position, real -> super.setPosition(real));
    }

    @Override
    public void stop() {
        runs.stop(super::stop);
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone gets fresh ffmpeg runs and a fresh audio choice; no state from this track is
        // carried over.
        return new YoutubeVideoTrack(trackInfo, sourceManager);
    }

    // The messages of the whole chain of causes, without URLs.
    private static String reasons(Throwable e) {
        // A FriendlyException's own message is skipped for its cause's.
        var t = e instanceof FriendlyException && e.getCause() != null ? e.getCause() : e;
        final var why = new StringBuilder();
        // The walk stops once the text reaches 600 characters. The check comes before each append,
        // so the last message can run past that.
        for (; t != null && why.length() < 600; t = t.getCause()) {
            if (!why.isEmpty())
              why.append(" <- ");
            why.append(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            // A cause that is its own cause ends the walk.
            if (t.getCause() == t)
              break;
        }
        // URLs are stripped from the joined messages before they are logged or reported.
        return FfmpegCommand.withoutUrls(why.toString());
    }

    /**
     * The streams this video is played through, resolved again when the
     * height wanted changes or a copy stops short of the track's end.
     */
    private final class Streamed implements FfmpegRuns.Source {

        private final String name = "YouTube video " + trackInfo.identifier;
        private final YoutubeVideoSourceManager.Streaming streaming = sourceManager.streaming();
        // The dub this video is played in, or null for the original audio.
        private final YoutubeAudioTracks.Track dub;
        private final boolean soundOnly;

        private YoutubeStreams.Streams streams;
        // The copies with sound when the current streams were resolved.
        private int soundAtResolution;
        // How many times the streams have been resolved.
        private int resolutions = 1;

        /**
         * resolutions starts at 1 because the streams passed in were already resolved once;
         * MAX_RESOLUTIONS therefore allows seven more.
         */
        Streamed(final YoutubeStreams.Streams streams, final YoutubeAudioTracks.Track dub, final boolean soundOnly) {
            this.streams = streams;
            this.dub = dub;
            this.soundOnly = soundOnly;
        }

        @Override
        public boolean pictureOptional() {
            return soundOnly;
        }

        // The streams resolved again, for sound alone or with their picture.
        private YoutubeStreams.Streams resolveStreams(int formatHeight) throws IOException {
            // For sound alone the height is ignored.
            return soundOnly
                ? streaming.resolveSound(sourceManager, trackInfo.identifier, getUserData(), runs.surroundWanted(), dub)
                : streaming.resolve(sourceManager, trackInfo.identifier, formatHeight, getUserData(), runs.surroundWanted(), dub);
        }

        @Override
        public Ffmpeg.Transcode start(final long from, final FfmpegRuns.Sizing sizing, final boolean withSound, final boolean replacesSound) throws IOException {
            // Sound-only copies ignore sizing and the sound flags.
            if (soundOnly) {
                try {
                    return streaming.startSound(streams, name, from);
                } catch (final IOException e) {
                    Ffmpeg.forget();
                    throw new IOException("ffmpeg could not be started", e);
                }
            }
            // Resolved again when the height wanted is not the one resolved,
            // up to the limit; the streams in hand are kept when that fails.
            final int formatHeight = sizing.formatHeight();
            // This shares one count with resolveAgain, so changes of height and short copies
            // together stay within MAX_RESOLUTIONS.
            if (formatHeight != streams.chosenFor() && resolutions < MAX_RESOLUTIONS) {
                resolutions++;
                try {
                    streams = resolveStreams(formatHeight);
                    // Records how many copies had sound when these streams were resolved, so
                    // ended() can tell whether the new streams have played at all.
                    soundAtResolution = runs.copiesWithSound();
                } catch (final IOException e) {
                    // The failure is only logged; the streams in hand are still used for this
                    // copy.
                    LOGGER.debug("Soundstage: YouTube video {} keeps its {}-line stream: {}", trackInfo.identifier, streams.videoHeight(), e.getMessage());
                }
            }
            // The copy is sized from the streams actually held, which may not be the height asked
            // for.
            final var copy = sizing.copy(PictureSize.sixteenByNineWidth(streams.videoHeight()), streams.videoHeight());
            try {
                return streaming.start(streams, name, from, copy);
            } catch (final IOException e) {
                Ffmpeg.forget();
                throw new IOException("ffmpeg could not be started", e);
            }
        }

        @Override
        public boolean hasSurroundTrack() {
            return streams.surround();
        }

        @Override
        public boolean hasVideo() {
            return !soundOnly;
        }

        /**
         * Decides what follows a copy's end: the track ends, or it goes on
         * from resolved-again streams when the copy stopped short or played
         * nothing.
         */
        @Override
        public FfmpegRuns.Next ended(final FfmpegRuns.RunEnd end) throws IOException {
            // Only exits other than 0 and -1 count as failures; either of those two is taken as an
            // ordinary end.
            final var failed = end.exit() != 0 && end.exit() != -1;
            // Thrown at once rather than resolved again, so that the reason reported for the
            // fallback is the certificate message.
            if (end.certificateRefused() && !end.producedSound())
                throw new IOException(CERTIFICATE_REFUSED);
            if (end.producedSound()) {
                if (!stopsShort(end.soundEndMillis())) {
                    if (failed)
                        LOGGER.warn("Soundstage: ffmpeg exited {} at the end of YouTube video {}.", end.exit(), trackInfo.identifier);
                    return FfmpegRuns.Next.END;
                }
                // The copy played some sound before stopping short, so playback goes on from the
                // new streams.
                resolveAgain("its sound stopped at " + end.soundEndMillis() + " ms of " + trackInfo.length + " (ffmpeg exit " + end.exit() + ")");
                return FfmpegRuns.Next.CONTINUE;
            }
            if (failed || stopsShort(end.startMillis())) {
                final var why = "a copy from " + end.startMillis() + " ms played nothing (ffmpeg exit " + end.exit() + ")";
                // No copy has played sound since these streams were resolved, so they failed as
                // well; throwing here ends the loop of resolving again and lets the caller fall
                // back to sound alone.
                if (runs.copiesWithSound() == soundAtResolution)
                    throw new IOException(why + ", from streams that had not played");
                resolveAgain(why);
                return FfmpegRuns.Next.AGAIN;
            }
            return FfmpegRuns.Next.END;
        }

        private boolean stopsShort(final long produced) {
            final var length = trackInfo.length;
            // A length of Long.MAX_VALUE marks a track of unknown length, which never counts as
            // stopping short. For a 300000 ms track, anything below 298000 ms stops short.
            return length != Long.MAX_VALUE && produced < length - SHORT_END_MARGIN_MILLIS;
        }

        private void resolveAgain(final String why) throws IOException {
            if (resolutions >= MAX_RESOLUTIONS)
                throw new IOException(why + ", and its streams were already resolved " + resolutions + " times");
            resolutions++;
            streams = resolveStreams(runs.formatHeight());
            soundAtResolution = runs.copiesWithSound();
            LOGGER.info("Soundstage: YouTube video {}: {}; its streams were resolved again, from {}.", trackInfo.identifier, why, streams.client());
        }
    }
}
