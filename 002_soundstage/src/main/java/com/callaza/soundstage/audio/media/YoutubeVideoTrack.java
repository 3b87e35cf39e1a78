/*
 * Plays a YouTube track with its picture by resolving separate video and audio streams and handing
 * them to a shared FfmpegRuns copy loop. It drops to the inherited sound-only playback when there
 * is no sink wanting a picture, no ffmpeg, or no separate streams, and also when the picture fails
 * part way through. process chooses the path, and the inner Streamed source answers the loop's
 * start and end questions. Seeks, stops, sink and height all pass through the one FfmpegRuns
 * instance. Caption tracks from the resolved streams are offered to the sink and fetched on a
 * background executor only once one is picked.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SubtitleSource;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.SubtitleChoice;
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

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A YouTube track that plays its picture through ffmpeg, from a video and an
 * audio stream resolved separately, and falls back to lavaplayer's sound-only
 * playback when the picture cannot be played.
 */
public final class YoutubeVideoTrack extends YoutubeAudioTrack implements VideoCapableTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The most times a track's streams are resolved in one playback. */
    static final int MAX_RESOLUTIONS = 8;

    /** How far short of the track's length a copy must stop to count as ending early. */
    static final long SHORT_END_MARGIN_MILLIS = 2000L;

    /** The failure reported when ffmpeg refuses the certificate of YouTube's media server. */
    static final String CERTIFICATE_REFUSED = "ffmpeg could not verify the certificate of YouTube's media server;"
        + " most likely its TLS library has no trusted certificates to check against,"
        + " as some older and minimal ffmpeg builds have none";

    private final YoutubeVideoSourceManager sourceManager;
    private final FfmpegRuns runs;

    YoutubeVideoTrack(AudioTrackInfo trackInfo, YoutubeVideoSourceManager sourceManager) {
        super(trackInfo, sourceManager);
        this.sourceManager = sourceManager;
        // The label names this track in the ffmpeg runs; each instance, clones included, gets its
        // own FfmpegRuns.
        this.runs = new FfmpegRuns("YouTube video " + trackInfo.identifier);
    }

    @Override
    public void setVideoSink(@Nullable VideoSink sink) {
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

    @Override
    public void process(LocalAudioTrackExecutor localExecutor) throws Exception {
        VideoSink sink = runs.videoSink();
        // A live stream, a missing sink, a sink with no screens, or one that does not want a
        // picture skips stream resolution and ffmpeg altogether.
        if (sink == null || !sink.hasScreens() || !sink.wantsPicture() || trackInfo.isStream) {
            playSoundOnly(localExecutor);
            return;
        }
        YoutubeVideoSourceManager.Streaming streaming = sourceManager.streaming();
        boolean ffmpeg = streaming.ffmpegAvailable();
        // The stop checks after each call that can take time keep a track stopped meanwhile from
        // starting any playback, sound-only included.
        if (runs.isStopped()) {
            return;
        }
        if (!ffmpeg) {
            LOGGER.info("Soundstage: YouTube video {} plays with sound only: ffmpeg is not available.", trackInfo.identifier);
            SoundOnlyFallbacks.report(trackInfo.identifier, "ffmpeg is not available");
            playSoundOnly(localExecutor);
            return;
        }
        YoutubeStreams.Streams streams;
        try {
            // The streams are chosen for the current picture height and surround wish; an
            // IOException here means no client gave picture and sound as separate streams.
            streams = streaming.resolve(sourceManager, trackInfo.identifier, runs.pictureHeight(), getUserData(), runs.surroundWanted());
        } catch (IOException e) {
            if (runs.isStopped()) {
                return;
            }
            LOGGER.warn("Soundstage: YouTube video {} plays with sound only: no client gave its picture and its sound as separate streams ({}).", trackInfo.identifier, e.getMessage());
            SoundOnlyFallbacks.report(trackInfo.identifier, "no client gave its picture and its sound as separate streams (" + e.getMessage() + ")");
            playSoundOnly(localExecutor);
            return;
        }
        if (runs.isStopped()) {
            return;
        }
        LOGGER.info("Soundstage: YouTube video {} plays its picture through ffmpeg: {} lines from {}.",
            trackInfo.identifier, streams.videoHeight(), streams.client());
        // Captions are offered before the copy loop starts, so the sink can pick one while the
        // picture plays.
        startCaptions(streaming, streams);
        try {
            runs.play(localExecutor, new Streamed(streams));
        } catch (Exception | LinkageError e) {
            // The picture failed: play on with sound only, from where it stopped.
            if (runs.isStopped()) {
                return;
            }
            // Sound resumes where the picture stopped; a resume position of 0 leaves the
            // executor's position untouched, so sound starts from the beginning.
            long resumeAt = runs.resumePosition(localExecutor);
            String why = reasons(e);
            LOGGER.warn("Soundstage: YouTube video {} plays on with sound only, from {} ms: {}", trackInfo.identifier, resumeAt, why);
            SoundOnlyFallbacks.report(trackInfo.identifier, why);
            // As in playSoundOnly, the picture is abandoned before the inherited playback takes
            // over.
            runs.abandonPicture();
            if (resumeAt > 0) {
                localExecutor.setPosition(resumeAt);
            }
            super.process(localExecutor);
        }
    }

    /**
     * Offers the caption tracks that came with the resolved streams to the sink.
     */
    private void startCaptions(YoutubeVideoSourceManager.Streaming streaming, YoutubeStreams.Streams streams) {
        VideoSink sink = runs.videoSink();
        if (sink == null) {
            return;
        }
        List<YoutubeCaptions.Track> tracks = streams.captions();
        if (tracks.isEmpty()) {
            return;
        }
        List<SubtitleChoice.Option> options = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            options.add(new SubtitleChoice.Option(captionKey(tracks.get(i)), tracks.get(i).name()));
        }
        sink.subtitleSource(new SubtitleSource() {
            @Override
            public List<SubtitleChoice.Option> options() {
                return options;
            }

            @Override
            public @Nullable String autoKey(@Nullable String playerLanguage) {
                return YoutubeCaptions.choose(tracks, playerLanguage).map(YoutubeVideoTrack::captionKey).orElse(null);
            }

            @Override
            public void start(String key, Consumer<CueTrack> deliver, BooleanSupplier wanted) {
                // Stop and wanted are checked before the fetch and again after it, since the track
                // may stop or the choice change while cues load; an empty cue list is never
                // delivered.
                tracks.stream().filter(t -> captionKey(t).equals(key)).findFirst().ifPresent(track ->
                    FfmpegMediaTrack.SUBTITLE_EXECUTOR.execute(() -> {
                        if (runs.isStopped() || !wanted.getAsBoolean()) {
                            return;
                        }
                        CueTrack cues = streaming.captions(sourceManager, track, trackInfo.identifier);
                        if (!cues.cues().isEmpty() && !runs.isStopped() && wanted.getAsBoolean()) {
                            deliver.accept(cues);
                        }
                    }));
            }
        });
    }

    private static String captionKey(YoutubeCaptions.Track track) {
        return "yt:" + track.languageCode() + (track.autoGenerated() ? ":asr" : "");
    }

    /** Drops the picture and plays the track through lavaplayer's own playback. */
    private void playSoundOnly(LocalAudioTrackExecutor localExecutor) throws Exception {
        runs.abandonPicture();
        super.process(localExecutor);
    }

    @Override
    public void setPosition(long position) {
        // FfmpegRuns handles the seek and is handed the inherited setPosition to call when it
        // needs it.
        runs.seek(position, super::setPosition);
    }

    @Override
    public void stop() {
        runs.stop(super::stop);
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone shares the source manager but starts with a fresh FfmpegRuns, so no sink,
        // height or stop state carries over.
        return new YoutubeVideoTrack(trackInfo, sourceManager);
    }

    /**
     * The cause chain as one line, with URLs left out.
     */
    private static String reasons(Throwable failure) {
        // A FriendlyException that has a cause is skipped, so the line starts with the underlying
        // failure.
        Throwable first = failure instanceof FriendlyException && failure.getCause() != null
            ? failure.getCause() : failure;
        StringBuilder text = new StringBuilder();
        // The length check comes before appending, so the text can pass 600 characters by one
        // message; a throwable that is its own cause ends the loop. For example, "ffmpeg could not
        // be started" caused by an IOException with no message reads "ffmpeg could not be started
        // <- IOException".
        for (Throwable at = first; at != null && text.length() < 600; at = at.getCause()) {
            if (!text.isEmpty()) {
                text.append(" <- ");
            }
            text.append(at.getMessage() == null ? at.getClass().getSimpleName() : at.getMessage());
            if (at.getCause() == at) {
                break;
            }
        }
        return FfmpegCommand.withoutUrls(text.toString());
    }

    /**
     * YouTube's streams for the shared ffmpeg copy loop. A copy that ends short of
     * the track gets its streams resolved again.
     */
    private final class Streamed implements FfmpegRuns.Source {
        /**
         * The name, streaming and stream fields belong to one playback; process builds a new
         * Streamed for each.
         */
        private final String name = "YouTube video " + trackInfo.identifier;
        private final YoutubeVideoSourceManager.Streaming streaming = sourceManager.streaming();
        private YoutubeStreams.Streams streams;
        /** The count of copies with sound when the streams were last resolved. */
        private int soundAtResolution;
        /** How many times the streams have been resolved in this playback. */
        private int resolutions = 1;

        Streamed(YoutubeStreams.Streams streams) {
            this.streams = streams;
        }

        @Override
        public Ffmpeg.Transcode start(long startMillis, int maxHeight) throws IOException {
            // A copy asked for a different height than the streams were chosen for resolves again;
            // the count rises even when that fails, and a failed resolution keeps the old streams.
            if (maxHeight != streams.chosenFor() && resolutions < MAX_RESOLUTIONS) {
                resolutions++;
                try {
                    streams = streaming.resolve(
                        sourceManager, trackInfo.identifier, maxHeight, getUserData(), runs.surroundWanted());
                    soundAtResolution = runs.copiesWithSound();
                } catch (IOException e) {
                    LOGGER.debug("Soundstage: YouTube video {} keeps its {}-line stream: {}", trackInfo.identifier, streams.videoHeight(), e.getMessage());
                }
            }
            try {
                return streaming.start(streams, name, startMillis, maxHeight);
            } catch (IOException e) {
                Ffmpeg.forget();
                // The failure is wrapped so the reason reads as ffmpeg failing to start, with the
                // original kept as its cause.
                throw new IOException("ffmpeg could not be started", e);
            }
        }

        @Override
        public boolean hasSurroundTrack() {
            return streams.surround();
        }

        @Override
        public boolean hasVideo() {
            return true;
        }

        @Override
        public FfmpegRuns.Next ended(FfmpegRuns.RunEnd end) throws IOException {
            // An exit of 0 or -1 counts as not failed.
            boolean failed = end.exit() != 0 && end.exit() != -1;
            // Without trusted certificates ffmpeg cannot play the streams at all: give up on the picture.
            if (end.certificateRefused() && !end.producedSound()) {
                throw new IOException(CERTIFICATE_REFUSED);
            }
            // A copy that played sound ends the track, unless it stopped short: then its streams are
            // resolved again and playback continues.
            if (end.producedSound()) {
                // With a 180000 ms track, sound ending at 177000 ms ends the track, since it is
                // within the 2000 ms margin; sound ending at 170000 ms resolves the streams again.
                if (!stopsShort(end.soundEndMillis())) {
                    if (failed) {
                        LOGGER.warn("Soundstage: ffmpeg exited {} at the end of YouTube video {}.", end.exit(), trackInfo.identifier);
                    }
                    return FfmpegRuns.Next.END;
                }
                resolveAgain("its sound stopped at " + end.soundEndMillis() + " ms of " + trackInfo.length + " (ffmpeg exit " + end.exit() + ")");
                return FfmpegRuns.Next.CONTINUE;
            }
            // A copy that played nothing ends the track only when it exited cleanly at the end.
            if (!failed && !stopsShort(end.startMillis())) {
                return FfmpegRuns.Next.END;
            }
            String why = "a copy from " + end.startMillis() + " ms played nothing (ffmpeg exit " + end.exit() + ")";
            // No copy has played sound since the streams were last resolved: give up.
            if (runs.copiesWithSound() == soundAtResolution) {
                throw new IOException(why + ", from streams that had not played");
            }
            resolveAgain(why);
            return FfmpegRuns.Next.AGAIN;
        }

        private boolean stopsShort(long atMillis) {
            long length = trackInfo.length;
            // Long.MAX_VALUE marks an unknown length, for which no copy ever counts as short.
            return length != Long.MAX_VALUE && atMillis < length - SHORT_END_MARGIN_MILLIS;
        }

        /**
         * Past the cap this throws instead of resolving, so a track whose copies keep ending short
         * or silent gives up after MAX_RESOLUTIONS resolutions in all.
         */
        private void resolveAgain(String why) throws IOException {
            if (resolutions >= MAX_RESOLUTIONS) {
                throw new IOException(why + ", and its streams were already resolved " + resolutions + " times");
            }
            resolutions++;
            // Unlike start, this uses the current picture height, and an IOException from the
            // resolution goes to the caller instead of keeping the old streams.
            streams = streaming.resolve(sourceManager, trackInfo.identifier, runs.pictureHeight(), getUserData(), runs.surroundWanted());
            // Resetting the sound count here lets the next silent copy be judged against copies
            // made from these new streams only.
            soundAtResolution = runs.copiesWithSound();
            LOGGER.info("Soundstage: YouTube video {}: {}; its streams were resolved again, from {}.",
                trackInfo.identifier, why, streams.client());
        }
    }
}
