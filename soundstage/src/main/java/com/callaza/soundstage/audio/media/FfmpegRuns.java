package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.CopyPace;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.SurroundDecoder;
import com.callaza.soundstage.core.video.TsDemuxer;
import com.callaza.soundstage.core.video.TsVideoTee;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.callaza.soundstage.core.video.VideoStamper;
import com.sedmelluq.discord.lavaplayer.container.adts.AdtsStreamProvider;
import com.sedmelluq.discord.lavaplayer.container.mpegts.MpegTsElementaryInputStream;
import com.sedmelluq.discord.lavaplayer.container.mpegts.PesPacketInputStream;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the ffmpeg copies of a track as it is played: starts each copy at the right place, judges
 * the picture's encoding speed and steps its size down when the server cannot keep up, and runs one
 * copy after another as long as the source asks for it.
 */
final class FfmpegRuns {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Where copies come from, and what happens after each one has ended.
     */
    interface Source {

        Ffmpeg.Transcode start(long seekMillis, Sizing sizing, boolean surround, boolean picture) throws Exception;

        boolean hasVideo();

        /**
         * Whether the sound may play without the picture.
         */
        default boolean pictureOptional() {
            return false;
        }

        /**
         * Whether the source has a surround track a sidecar decoder can carry.
         */
        default boolean hasSurroundTrack() {
            return false;
        }

        /**
         * Decide what a finished copy means: {@link Next#CONTINUE} re-runs it from where its sound
         * ended, {@link Next#AGAIN} re-runs it from where it started, {@link Next#END} ends the track.
         * @throws Exception if the track must end in failure
         */
        Next ended(RunEnd end) throws Exception;

    }

    enum Next {
        END, AGAIN, CONTINUE
    }

    record RunEnd(int exit, long startMillis, boolean producedSound, long soundEndMillis, boolean certificateRefused) {
    }

    /**
     * The size limits a copy is encoded within, and the picture size chosen for it, which the
     * copy's pace is judged against afterwards.
     */
    static final class Sizing {

        private final PictureSize.Target target;
        private final int capHeight;
        private PictureSize.Copy chosen;

        Sizing(PictureSize.Target target, int capHeight) {
            this.target = target;
            this.capHeight = capHeight;
        }

        /** The height the target gives for this copy's cap. */
        int formatHeight() {
            return target.formatHeight(capHeight);
        }

        /** Choose this copy's picture from the source's decoded size, and remember the choice. */
        PictureSize.Copy copy(int sourceWidth, int sourceHeight) {
            chosen = target.copy(sourceWidth, sourceHeight, capHeight);
            return chosen;
        }

        /** The chosen picture, or null until {@link #copy} is called. */
        PictureSize.Copy chosen() {
            return chosen;
        }

    }

    enum Step {
        NONE,
        SMALLER,
        NO_PICTURE
    }

    /** Where the picture goes, or null. */
    private volatile VideoSink videoSink;

    private final String describes;

    /** Whether the encoding pace is never judged and no remembered step applies. */
    private final boolean still;

    /** The picture target, or UNKNOWN. */
    private volatile PictureSize.Target target = PictureSize.Target.UNKNOWN;

    /** 0 while the server keeps up; else the most lines the picture is encoded at. */
    private volatile int stepHeight;

    /** The copy's chosen picture while its pace is being judged. */
    private volatile PictureSize.Copy watchedPicture;

    /** The position, in the track, of the sound encoded so far, or -1 while no copy has any. */
    private volatile long madeMillis = -1;

    private final CopyPace pace = new CopyPace();

    private volatile LocalAudioTrackExecutor executor;

    /** Whether the picture waits for a place, so the notice is given once. */
    private volatile boolean waitingForPlace;

    /** Whether this track plays with sound only. */
    private volatile boolean pictureGivenUp;

    /** Whether the running copy is given up, so that its end fails the track. */
    private volatile boolean givingUp;

    /** The copy in flight, so a seek or a stop knows which process to cut. */
    private volatile Ffmpeg.Transcode current;

    private volatile boolean stopped;

    /** Whether the sink has been told of this track's sound-only, so it is told once. */
    private boolean told;

    /** Where playing starts; set by each seek. */
    private long runStart;

    /** The number of the latest copy; the sink tells copies apart by it. */
    private int generation;

    /** How far into the track the copies since the last seek have sound; -1 while none has. */
    private long soundEndMillis = -1;

    /** The number of copies that produced sound. */
    private int copiesWithSound;

    /** The source the latest copy reads. */
    private volatile Source runningSource;

    /** Whether the latest copy carries the surround sidecar. */
    private volatile boolean runCarriesSurround;

    /** Whether the latest copy makes a picture. */
    private volatile boolean runCarriesPicture;

    FfmpegRuns(String describes) {
        this(describes, false);
    }

    FfmpegRuns(String describes, boolean still) {
        this.describes = describes;
        this.still = still;
    }

    /**
     * Set where the picture goes, or null; unless this track is still, the step the sink remembers
     * applies from now on.
     */
    void setVideoSink(VideoSink videoSink) {
        this.videoSink = videoSink;
        if (videoSink != null && !still) {
            startAtRememberedStep(videoSink);
        }
    }

    /**
     * Start at the step the sink remembers this server needed, rather than stepping down again from
     * the configured size; -1 means the picture was too slow even at the smallest size.
     */
    private void startAtRememberedStep(VideoSink sink) {
        int remembered = sink.rememberedStep();
        // A remembered -1 means the picture was too slow even at the smallest size. The notice is
        // logged only when the track was not already sound-only, so it appears once.
        if (remembered == -1) {
            if (!pictureGivenUp) {
                pictureGivenUp = true;
                LOGGER.info("Soundstage: {} plays with sound only: in the last {} minutes this server could not "
                        + "encode this receiver's video as fast as it played, even at the smallest "
                        + "picture size.", describes, 10L);
            }
        } else if (remembered > 0 && (stepHeight == 0 || remembered < stepHeight)) {
            stepHeight = remembered;
            LOGGER.info("Soundstage: {} is encoded at no more than {} lines: in the last {} minutes this server "
                    + "could not encode this receiver's video as fast as it played at a larger size.",
                    describes, remembered, 10L);
        }
    }

    /** The place for this track's picture, if any. */
    VideoSink videoSink() {
        return videoSink;
    }

    /**
     * Whether surround is wanted and the source has it, but the latest copy does not carry it.
     */
    boolean surroundPending() {
        Source source = runningSource;
        return source != null && !stopped
                && !runCarriesSurround
                && source.hasSurroundTrack()
                && surroundWanted();
    }

    /**
     * Whether a picture is wanted and could be made, but the latest copy does not make it.
     */
    boolean picturePending() {
        Source source = runningSource;
        return source != null && !stopped
                && !runCarriesPicture
                && source.hasVideo()
                && source.pictureOptional()
                && !waitingForPlace
                && !pictureGivenUp
                && pictureWanted();
    }

    /** Whether a picture is wanted: video is enabled, the sink wants a picture and has screens. */
    boolean pictureWanted() {
        VideoSink sink = videoSink;
        return sink != null && SoundstageConfig.enableVideo() && sink.wantsPicture() && sink.hasScreens();
    }

    /** Whether a picture may yet come: video is enabled and the sink wants a picture. */
    boolean pictureMayCome() {
        VideoSink sink = videoSink;
        return sink != null && SoundstageConfig.enableVideo() && sink.wantsPicture();
    }

    /**
     * Whether the sink has a surround buffer that wants sound.
     */
    boolean surroundWanted() {
        VideoSink sink = videoSink;
        SurroundBuffer surround = sink == null ? null : sink.surround();
        return surround != null && surround.wanted();
    }

    /**
     * Set the target the picture is sized for; null means UNKNOWN.
     */
    void setPictureTarget(PictureSize.Target target) {
        this.target = target == null ? PictureSize.Target.UNKNOWN : target;
    }

    /** The largest height to encode at: the configured one, lowered by any step. */
    private int capHeight() {
        int cap = SoundstageConfig.maxVideoHeight();
        int step = stepHeight;
        // The step can lower the configured height but never raise it. With a configured 1080, a
        // step of 720 gives 720, a step of 0 gives 1080, and a step of 1440 still gives 1080.
        return step > 0 ? Math.min(cap, step) : cap;
    }

    /** The height this server encodes at under the current target and cap. */
    int formatHeight() {
        return new Sizing(target, capHeight()).formatHeight();
    }

    /** Ask the sink for a place for this track's picture; a track without a sink has always one. */
    boolean takePlace() {
        VideoSink sink = videoSink;
        return sink == null || sink.takePicturePlace();
    }

    /**
     * Release this track's place for a picture, if there is a sink.
     */
    void releasePlace() {
        VideoSink sink = videoSink;
        if (sink != null) {
            sink.releasePicturePlace();
        }
    }

    /**
     * Take a place freed by another track, if this one waits for one and still wants its picture.
     */
    boolean placeFreed() {
        if (waitingForPlace && !stopped && !pictureGivenUp && pictureWanted()
                && takePlace()) {
            return true;
        }
        return false;
    }

    /**
     * Judge whether the copy now playing keeps up at the size it is encoding, and step the size
     * down, or give the picture up, when it does not.
     * @return what the judgement did
     */
    Step judgePace() {
        PictureSize.Copy picture = watchedPicture;
        LocalAudioTrackExecutor playing = executor;
        long made = madeMillis;
        // Nothing is judged until a copy with a chosen picture has encoded some sound under an
        // executor. A still track and a stopped one are never judged.
        if (still || picture == null || playing == null || made < 0 || stopped) {
            return Step.NONE;
        }
        // The lead passed here is how far the encoded sound is ahead of what is heard. It is 2000
        // ms when 14000 ms are made and 12000 ms are heard.
        if (!pace.behind(System.nanoTime(), made, made - playing.getPosition())) {
            return Step.NONE;
        }
        // behind — judged once: the step either lowers the size, or this track goes sound-only
        watchedPicture = null;
        String speed = String.format(Locale.ROOT, "%.2f", pace.speed());
        // A height above 0 is the next smaller size to try. Anything else means no smaller size is
        // left, and the track goes sound-only.
        int next = PictureSize.stepBelow(picture);
        VideoSink sink = videoSink;
        if (next > 0) {
            stepHeight = next;
            if (sink != null) {
                sink.stepped(next);
            }
            LOGGER.info("Soundstage: {} is encoded at {}x{} more slowly than it plays ({} seconds of "
                    + "video a second); it is encoded again at {} lines.",
                    describes, picture.width(), picture.height(), speed, next);
            return Step.SMALLER;
        }
        if (sink != null) {
            // -1 is the same value that rememberedStep gives back to mean the picture was too slow
            // even at the smallest size.
            sink.stepped(-1);
        }
        LOGGER.warn("Soundstage: {} is encoded at {}x{} more slowly than it plays ({} seconds of "
                + "video a second), even at the smallest picture size; it plays on with sound only.",
                describes, picture.width(), picture.height(), speed);
        return Step.NO_PICTURE;
    }

    /**
     * Whether the encoding is at least three seconds ahead of what is heard.
     */
    boolean heldBack() {
        long made = madeMillis;
        LocalAudioTrackExecutor playing = executor;
        // With 15000 ms made and 12000 ms heard, the lead is 3000 ms, so this is true. It is never
        // true while no sound has been made (madeMillis is -1).
        return made >= 0 && playing != null && made - playing.getPosition() >= 3000L;
    }

    /** The process id of the running copy, or -1. */
    long copyProcess() {
        Ffmpeg.Transcode copy = current;
        if (copy == null) {
            return -1;
        }
        try {
            // Not every platform gives a process id. On those, the copy reads as having none.
            return copy.pid();
        } catch (UnsupportedOperationException e) {
            return -1;
        }
    }

    /**
     * Let this track play with sound only from now on.
     */
    void givePictureUp() {
        pictureGivenUp = true;
    }

    /** Whether this track plays with sound only. */
    boolean pictureGivenUp() {
        return pictureGivenUp;
    }

    /** Give the running copy up; its end then fails the track. */
    void giveCopyUp() {
        givingUp = true;
        Ffmpeg.Transcode copy = current;
        if (copy != null) {
            copy.abandon();
        }
    }

    /** Tell the sink this track's picture is abandoned; a failing sink leaves the sound playing. */
    void abandonPicture() {
        VideoSink sink = videoSink;
        if (sink == null) {
            return;
        }
        try {
            sink.abandon();
        } catch (RuntimeException e) {
            LOGGER.error("Soundstage: the video sink failed while {} gave its picture up; its sound plays on.",
                    describes, e);
        }
    }

    /** Whether the track has been stopped. */
    boolean isStopped() {
        return stopped;
    }

    /**
     * How many copies produced sound.
     */
    int copiesWithSound() {
        return copiesWithSound;
    }

    /**
     * Play this track in the executor's processing loop, one copy after another; a seek sets where
     * the next copies start.
     */
    void play(LocalAudioTrackExecutor executor, Source source) {
        this.executor = executor;
        // The loop reads runStart when it runs, and the seek callback moves it. A seek also
        // forgets how far earlier copies had sound, because that sound lies before the new start.
        executor.executeProcessingLoop(() -> playFrom(runStart, executor, source),
                position -> {
                    runStart = position;
                    soundEndMillis = -1;
                });
    }

    /**
     * Where to resume: the heard position if it lies within the sound of the copies since the last
     * seek, else where playing started.
     */
    long resumePosition(LocalAudioTrackExecutor executor) {
        long heard = executor.getPosition();
        // For example, with runStart 10000 and soundEndMillis 25000, a heard position of 18000
        // resumes at 18000, while 30000 resumes at 10000. While soundEndMillis is -1, it always
        // resumes at runStart.
        return soundEndMillis >= 0 && heard >= runStart && heard <= soundEndMillis ? heard : runStart;
    }

    private void playFrom(long startMillis, LocalAudioTrackExecutor executor, Source source) throws Exception {
        long from = startMillis;
        while (true) {
            RunEnd end = runOnce(from, executor, source);
            switch (source.ended(end)) {
                case END -> {
                    return;
                }
                // A copy without sound has soundEndMillis equal to its own start. CONTINUE then
                // runs the next copy from that same place.
                case CONTINUE -> from = end.soundEndMillis();
                case AGAIN -> { /* from is where it started */ }
            }
            // an interrupted thread starts no further copy
            if (Thread.currentThread().isInterrupted()) {
                throw interruption();
            }
        }
    }

    /**
     * Run one copy: start it at the given position, hand its sound to the player and its picture
     * to the sink, and report how the copy ended. The copy is closed on the way out, whichever way
     * it ends.
     */
    private RunEnd runOnce(long startMillis, LocalAudioTrackExecutor executor, Source source) throws Exception {
        if (stopped) {
            throw interruption();
        }
        // Every copy gets a new number before it starts. That includes copies without a picture,
        // so the sink never sees one number used for two copies.
        int run = ++generation;
        VideoSink sink = videoSink;
        SurroundBuffer surround = sink == null ? null : sink.surround();
        boolean wantSurround = surround != null && surround.wanted();
        boolean picture = pictureFor(source);
        Sizing sizing = new Sizing(target, capHeight());
        // These are reset before the copy starts, so judgePace and heldBack never weigh the
        // previous copy's progress against this one.
        madeMillis = -1;
        pace.restart();
        Ffmpeg.Transcode copy = source.start(startMillis, sizing, wantSurround, picture);
        // The copy only becomes visible to seek and stop once start has returned. A stop that
        // landed during start is caught by the check below.
        current = copy;
        VideoStamper stamper = null;
        SurroundDecoder sidecar = null;
        try {
            // a stop that came while the copy was starting
            if (stopped) {
                // Once abandoned, the copy reads as not ended by itself. Its end is then raised as
                // an interruption below.
                copy.abandon();
            }
            VideoRun video = picture ? new VideoRun(run, startMillis) : null;
            // A stamper is made even without a picture, because it alone measures how much sound
            // the copy produced.
            stamper = new VideoStamper(startMillis,
                    video == null ? (ptsMillis, unit) -> { /* no picture is made */ } : video::accept);
            TsDemuxer.Listener paced = new Paced(stamper, startMillis);
            if (wantSurround && source.hasSurroundTrack()) {
                sidecar = new SurroundDecoder(paced, surround, startMillis);
            } else if (surround != null) {
                // no sidecar for this copy: the surround buffer is emptied
                surround.clear();
            }
            runCarriesSurround = sidecar != null;
            runCarriesPicture = picture;
            runningSource = source;
            // This is null when the source did not choose a picture through the sizing. In that
            // case the copy's pace is not judged.
            watchedPicture = picture ? sizing.chosen() : null;
            if (picture) {
                // PictureCopies.ended is called in the finally block for every copy, whether or
                // not started was called for it.
                PictureCopies.started(this);
            }
            TsDemuxer.Listener listener = sidecar != null ? sidecar : paced;
            TsDemuxer tee = listener == null ? null : new TsDemuxer(listener);
            InputStream ts = tee == null ? copy.output() : new TsVideoTee(copy.output(), tee);
            AdtsStreamProvider provider = new AdtsStreamProvider(
                    new PesPacketInputStream(new MpegTsElementaryInputStream(ts, 0x0F)),
                    executor.getProcessingContext());
            // The copy already begins at startMillis, so the provider's positions start there
            // rather than at zero.
            provider.setInitialSeek(startMillis, startMillis);
            if (video != null) {
                video.begin();
            }
            // The provider is closed however provideFrames ends. This happens before the copy
            // itself is closed in the finally block.
            try (AutoCloseable closing = provider::close) {
                provider.provideFrames();
            } catch (RuntimeException e) {
                // a copy cut by a seek or a stop fails as an interruption; one that failed by
                // itself fails as it did
                watchedPicture = null;
                if (endedByItself(copy)) {
                    // Only a copy that failed by itself tells the sink its picture ended. A cut
                    // copy leaves that to the copy that replaces it.
                    if (video != null) {
                        video.end();
                    }
                    throw e;
                }
                throw interruption(e);
            }
            watchedPicture = null;
            // a cut copy may end its input cleanly; it still counts as interrupted
            if (!endedByItself(copy)) {
                throw interruption();
            }
            // hand on what the demuxer still holds before the picture ends
            if (tee != null) {
                tee.flush();
            }
            if (video != null) {
                video.end();
            }
            // The exit code is awaited only after the output has been read to its end.
            int exit = copy.awaitExit();
            boolean sound = stamper != null && stamper.heardAudio();
            return new RunEnd(exit, startMillis, sound,
                    sound ? startMillis + stamper.audioMillis() : startMillis,
                    copy.certificateRefused());
        } finally {
            PictureCopies.ended(this);
            watchedPicture = null;
            madeMillis = -1;
            // a copy that produced sound extends how far the sound since the last seek reaches
            if (stamper != null && stamper.heardAudio()) {
                // The max keeps the reach of an earlier copy that got further. Copies that
                // produced no sound neither extend the reach nor count.
                soundEndMillis = Math.max(soundEndMillis, startMillis + stamper.audioMillis());
                copiesWithSound++;
            }
            // current is cleared before the copy is closed, so a later seek or stop does not
            // abandon a copy that is already closing.
            current = null;
            if (sidecar != null) {
                // The sidecar is closed before the copy whose stream it was reading.
                sidecar.close();
            }
            copy.close();
        }
    }

    /** Whether this copy makes the picture, taking a place for it if so. */
    private boolean pictureFor(Source source) throws FriendlyException {
        if (!source.pictureOptional()) {
            // A source whose picture is not optional takes a place whether or not one is free. Its
            // picture then depends only on whether it has video.
            takePlace();
            return source.hasVideo();
        }
        if (source.hasVideo() && pictureWanted() && !pictureGivenUp) {
            if (takePlace()) {
                waitingForPlace = false;
                return true;
            }
            // The notice and the sink's abandon happen once per wait. placeFreed later takes the
            // place once one is freed.
            if (!waitingForPlace) {
                waitingForPlace = true;
                LOGGER.info("Soundstage: {} plays with sound only for now: this server has no room for "
                        + "another picture yet; its picture comes when there is.", describes);
                abandonPicture();
            }
            return false;
        }
        // a copy without a picture holds no place
        releasePlace();
        // The sink is told of sound-only only once per track, however many copies follow.
        if (pictureGivenUp && !told) {
            told = true;
            abandonPicture();
        }
        return false;
    }

    /** Whether this copy ended on its own, rather than being cut by a seek or a stop. */
    private static boolean endedByItself(Ffmpeg.Transcode copy) {
        // A copy counts as cut when it was abandoned or when this thread was interrupted.
        return !copy.isAbandoned() && !Thread.currentThread().isInterrupted();
    }

    private Exception interruption() {
        return interruption(null);
    }

    private Exception interruption(Throwable cause) {
        // a copy given up fails the track; one cut by a seek or a stop reads as an interruption
        if (givingUp && !stopped) {
            return new IOException("its picture could not keep up with real time");
        }
        InterruptedException interruption =
                new InterruptedException("a seek or a stop ended this copy");
        if (cause != null) {
            interruption.initCause(cause);
        }
        return interruption;
    }

    /**
     * Seek this track, then cut the copy that was running when the seek came.
     */
    void seek(long position, LongConsumer seekTrack) {
        // taken before the seek, so a copy started after it is spared
        Ffmpeg.Transcode interrupted = current;
        // The seek runs first, so the position is moved before the cut copy's end is handled.
        seekTrack.accept(position);
        if (interrupted != null) {
            interrupted.abandon();
        }
    }

    /** Stop this track and cut the running copy. */
    void stop(Runnable stopTrack) {
        // The track is stopped before the flag is set and the copy is cut.
        stopTrack.run();
        stopped = true;
        Ffmpeg.Transcode running = current;
        if (running != null) {
            running.abandon();
        }
    }

    /**
     * Hands the demuxed stream to the stamper, and records how far into the track this copy has
     * encoded its sound.
     */
    private final class Paced implements TsDemuxer.Listener {

        private final VideoStamper stamper;

        private final long startMillis;

        Paced(VideoStamper stamper, long startMillis) {
            this.stamper = stamper;
            this.startMillis = startMillis;
        }

        @Override
        public void onVideo(VideoAccessUnit unit) {
            stamper.onVideo(unit);
        }

        @Override
        public void onAudio(long pts90k, int adtsFrameCount) {
            stamper.onAudio(pts90k, adtsFrameCount);
            // This is the track position the sound has been encoded up to. judgePace and heldBack
            // compare it with the heard position.
            madeMillis = startMillis + stamper.audioMillis();
        }

        @Override
        public void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int channelConfig) {
            stamper.onAudio(pts90k, adtsFrameCount, sampleRate, channelConfig);
            madeMillis = startMillis + stamper.audioMillis();
        }

        @Override
        public void onSecondAudio(long pts90k, byte[] adts) {
            stamper.onSecondAudio(pts90k, adts);
        }
    }

    /** One copy's video, handed to the sink under the copy's number. */
    private final class VideoRun {

        private final int generation;

        private final long startMillis;

        /** The sink told of this copy's start. */
        private VideoSink told;

        private boolean complained;

        VideoRun(int generation, long startMillis) {
            this.generation = generation;
            this.startMillis = startMillis;
        }

        /** Tell the sink this copy starts. */
        void begin() {
            VideoSink sink = videoSink;
            if (sink != null) {
                tell(sink);
            }
        }

        void accept(long ptsMillis, VideoAccessUnit unit) {
            VideoSink sink = videoSink;
            if (sink == null) {
                return;
            }
            // When the sink is replaced while a copy runs, the new sink is told of the copy's
            // start before its first unit.
            if (sink != told) {
                tell(sink);
            }
            call(() -> sink.accept(generation, ptsMillis, unit));
        }

        /** Tell the sink this copy ended, if it is the sink told of its start. */
        void end() {
            VideoSink sink = videoSink;
            // A sink that was never told of this copy's start is not told of its end.
            if (sink != null && sink == told) {
                call(() -> sink.end(generation));
            }
        }

        private void tell(VideoSink sink) {
            told = sink;
            call(() -> sink.begin(generation, startMillis));
        }

        private void call(Runnable delivery) {
            try {
                delivery.run();
            } catch (RuntimeException e) {
                // a failing sink must not take the track's sound down with its video
                if (!complained) {
                    complained = true;
                    LOGGER.error("Soundstage: the video sink failed while {} played; its sound plays on.", describes, e);
                }
            }
        }

    }

}
