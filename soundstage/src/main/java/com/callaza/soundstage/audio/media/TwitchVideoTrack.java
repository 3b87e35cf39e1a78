package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.HouseFormat;
import com.callaza.soundstage.core.video.LivePace;
import com.callaza.soundstage.core.video.LiveVideoStamper;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.TsDemuxer;
import com.callaza.soundstage.core.video.TsVideoTee;
import com.callaza.soundstage.core.video.TwitchVariants;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.ChainedInputStream;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Twitch stream that also carries its picture: every buffer the sound
 * consumes is also handed to the video demuxer and from there to the video
 * sink. A picture that cannot pass through as it is gets re-encoded through
 * ffmpeg; when that fails, the sound plays on alone.
 */
public final class TwitchVideoTrack extends TwitchStreamAudioTrack implements VideoCapableTrack {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /**
     * Every MPEG-TS packet starts with this sync byte, so a segment's first byte tells whether it
     * is TS at all.
     */
    private static final int TS_SYNC_BYTE = 0x47;
    /**
     * The most a channel is let to send before it has been decided whether its
     * picture will pass through.
     */
    static final int MAX_JUDGED_BYTES = 16 * 1024 * 1024;

    /**
     * How long a leaving track waits for its last pictures to be placed.
     */
    private static final long FINISH_MILLIS = 2_000;

    private final TwitchVideoSourceManager sourceManager;

    private volatile VideoSink videoSink;
    private volatile PictureSize.Target target = PictureSize.Target.UNKNOWN;
    /**
     * Set by {@link #stop()}: a failure after this is not answered with a
     * fallback.
     */
    private volatile boolean stopped;
    /**
     * Whether the sink wants a picture but has no screens yet.
     */
    private volatile boolean awaitingScreen;
    /**
     * The current round's picture; {@code null} when there is none.
     */
    private volatile Picture picture;
    /**
     * The current audio executor, whose position the picture's pace is judged
     * against.
     */
    private volatile LocalAudioTrackExecutor executor;

    TwitchVideoTrack(AudioTrackInfo trackInfo, TwitchVideoSourceManager sourceManager) {
        super(trackInfo, sourceManager);
        this.sourceManager = sourceManager;
    }

    @Override
    public void setVideoSink(VideoSink sink) {
        videoSink = sink;
    }

    @Override
    public void setPictureTarget(PictureSize.Target target) {
        this.target = target == null ? PictureSize.Target.UNKNOWN : target;
    }

    /**
     * The height to ask the stream for, from the picture target and the
     * configured maximum.
     */
    int pictureHeight() {
        return target.formatHeight(SoundstageConfig.maxVideoHeight());
    }

    @Override
    public PictureRetake pictureRetake() {
        // A sink that has gained screens since the round started gets its
        // picture through a replay.
        VideoSink sink = videoSink;
        // This is checked before the current picture so that a sink which gained screens is
        // replayed even when no round has a picture.
        if (awaitingScreen && sink != null && sink.hasScreens() && sink.wantsPicture()) {
            return PictureRetake.REPLAY;
        }
        Picture p = picture;
        if (p == null) return PictureRetake.NONE;
        LocalAudioTrackExecutor e = executor;
        // Before any executor is known, the played position counts as 0.
        p.judgePace(e == null ? 0 : e.getPosition());
        return p.placeFreed() ? PictureRetake.REPLAY : PictureRetake.NONE;
    }

    @Override
    public void process(LocalAudioTrackExecutor localExecutor) throws Exception {
        executor = localExecutor;
        VideoSink sink = videoSink;
        boolean wantPicture = sink != null && sink.hasScreens() && sink.wantsPicture();
        // The sink wants a picture but has no screens yet, so the sound runs without one and
        // pictureRetake asks for a replay later.
        awaitingScreen = sink != null && !wantPicture && sink.wantsPicture();
        // A sink that wants no picture at all is let go.
        if (!wantPicture && !awaitingScreen && sink != null) {
            sink.abandon();
        }
        // A height of 0 is asked for when no picture is wanted.
        int maxHeight = wantPicture ? pictureHeight() : 0;
        boolean reencodable = wantPicture && Ffmpeg.available();
        // A picture place is held up front only when ffmpeg could use it.
        boolean heldPlace = reencodable && sink.takePicturePlace();
        Picture round = null;
        try (TwitchVideoSourceManager.Segments segments = sourceManager
                .streaming()
                .open(sourceManager, getChannelName(), maxHeight, heldPlace)) {
            // The Picture is made only after open succeeds. If open throws, round stays null and
            // the place taken above is given back below.
            round = wantPicture ? new Picture(segments, maxHeight, reencodable, heldPlace) : null;
            picture = round;
            if (round != null) {
                round.begin();
            }
            // The sound reads the joined segments; each segment is tapped so
            // the picture sees the same bytes.
            Picture ranOut = round;
            // This is an array so the lambda can set it; it records that the segments really ran
            // out, not that reading was cut short.
            boolean[] ended = new boolean[] {false};
            try (ChainedInputStream chain = new ChainedInputStream(() -> {
                InputStream next = segments.next();
                if (next == null) {
                    ended[0] = true;
                }
                // tap passes null through, which ends the chain.
                return tap(next, ranOut);
            })) {
                processJoinedStream(localExecutor, chain);
            }
            // A stopped track whose segments had not run out tells the sink no end.
            if (round != null && (ended[0] || !stopped)) {
                round.end();
            }
        } catch (Exception | LinkageError fallbackFailed) {
            picture = null;
            if (round != null) {
                // ffmpeg is stopped here, before super.process, which may play for a long time;
                // the close in finally runs only afterwards.
                round.close();
            }
            // A place taken for a picture that never came is given back.
            if (heldPlace && round == null) {
                sink.releasePicturePlace();
            }
            if (stopped) {
                return;
            }
            String reason = reasons(fallbackFailed);
            if (round != null) {
                LOGGER.warn("Soundstage: Twitch channel {} plays on with sound only{}: {}",
                        getChannelName(), round.stamper.heardAudio() ? "" : " from the start", reason);
                SoundOnlyFallbacks.report(trackInfo.identifier, reason);
                round.abandon();
            } else {
                LOGGER.warn("Soundstage: Twitch channel {} plays on through LavaPlayer's own path: {}", getChannelName(), reason);
            }
            // This plays the stream again from LavaPlayer's side, with no picture.
            super.process(localExecutor); // LavaPlayer's own playback
        } finally {
            picture = null;
            if (round != null) {
                round.close();
            }
        }
    }

    /**
     * Checks that a segment is MPEG-TS and, when there is a picture, routes its
     * bytes through it.
     */
    private static InputStream tap(InputStream segment, Picture picture) throws IOException {
        if (segment == null) {
            return null;
        }
        // A one-byte pushback lets the first byte be checked and then read again by the sound.
        PushbackInputStream peek = new PushbackInputStream(segment, 1);
        int first = peek.read();
        // An empty segment passes unchecked.
        if (first >= 0) {
            peek.unread(first);
            if (first != TS_SYNC_BYTE) {
                peek.close();
                throw new IOException("its segments are not MPEG-TS (first byte 0x"
                        + Integer.toHexString(first) + ")");
            }
        }
        return picture == null ? peek : picture.tap(peek);
    }

    @Override
    public void stop() {
        stopped = true;
        super.stop();
    }

    @Override
    protected AudioTrack makeShallowClone() {
        return new TwitchVideoTrack(trackInfo, sourceManager);
    }

    /**
     * The messages along the cause chain, without URLs.
     */
    private static String reasons(Throwable e) {
        // A FriendlyException with a cause is skipped, so that the cause's message leads.
        Throwable cause = e instanceof FriendlyException && e.getCause() != null ? e.getCause() : e;
        var sb = new StringBuilder();
        // The length is checked before each message, so the text can run past 600 characters by
        // one message.
        for (Throwable t = cause; t != null && sb.length() < 600; t = t.getCause()) {
            String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            // A wrapper whose message only repeats its cause is not said twice.
            if (t.getCause() != null && message.equals(t.getCause().toString())) {
                continue;
            }
            if (!sb.isEmpty()) sb.append(" <- ");
            sb.append(message);
            if (t.getCause() == t) break;
        }
        return FfmpegCommand.withoutUrls(sb.toString());
    }

    /**
     * One round's picture: routes the demuxer's output to the stamper and
     * decides whether the picture passes through as it is or is re-encoded
     * through ffmpeg.
     */
    private final class Picture implements LiveVideoStamper.Output {
        private enum Mode {
            JUDGING,
            PASSING,
            REENCODING,
            /** Needs ffmpeg and no place is free yet. */
            WAITING,
            NONE
        }

        /**
         * The generation lets units held from an earlier run be told apart and dropped.
         */
        private record Placed(int generation, long millis, VideoAccessUnit unit) {}

        // Lock order: the stamper first, the picture next.
        final LiveVideoStamper stamper = new LiveVideoStamper(this);

        private final TwitchVideoSourceManager.Segments segments;
        private final int maxHeight;
        private final boolean ffmpeg;

        private final HouseFormat.Judge judge = new HouseFormat.Judge();
        private final LivePace pace = new LivePace();
        private final TsDemuxer.Listener router = new TsDemuxer.Listener() {
            @Override public void onVideo(VideoAccessUnit unit) { video(unit); }
            // A rate of 0 makes audio() assume 48 kHz.
            @Override public void onAudio(long pts90k, int adtsFrameCount) { audio(pts90k, adtsFrameCount, 0, -1); }
            @Override public void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
                audio(pts90k, adtsFrameCount, sampleRate, configuration);
            }
        };

        private Mode mode = Mode.JUDGING;
        /** Whether this round holds a picture place. */
        private boolean placeHeld;
        /** Placements held until the verdict is known. */
        private final List<Placed> held = new ArrayList<>();
        private ByteArrayOutputStream judged = new ByteArrayOutputStream();
        private LiveReencode reencode;
        /** A break in the stream that ffmpeg has not been restarted for yet. */
        private boolean broke;
        /** How many judged bytes came before the latest break. */
        private int brokeAt;
        private long newestMillis = -1;
        // Pictures out of format are warned about once.
        private boolean outOfFormatSaid;
        /**
         * The unit ffmpeg's output is placing right now.
         */
        private VideoAccessUnit placingLate;
        private int generation;
        private long startMillis;
        /** The sink the current run was begun on, if any. */
        private VideoSink told;
        private boolean complained;
        private boolean ended;

        Picture(TwitchVideoSourceManager.Segments segments, int maxHeight, boolean ffmpeg, boolean placeHeld) {
            this.segments = segments;
            this.maxHeight = maxHeight;
            this.ffmpeg = ffmpeg;
            this.placeHeld = placeHeld;
        }

        /**
         * Wraps a segment's body so that everything read from it reaches the
         * demuxer and {@link #feed}.
         */
        InputStream tap(InputStream ts) {
            // The tee hands bytes to the demuxer as they are read, and feed sees the same bytes
            // once they reach the reader.
            return new FilterInputStream(new TsVideoTee(ts, new TsDemuxer(router))) {
                private final byte[] single = new byte[1];

                @Override public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) {
                        single[0] = (byte) b;
                        feed(single, 0, 1);
                    }
                    return b;
                }

                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        feed(b, off, n);
                    }
                    return n;
                }
            };
        }

        /**
         * Starts a new run and tells the sink, if any.
         */
        synchronized void begin() {
            generation += 1;
            startMillis = 0;
            told = null;
            VideoSink s = videoSink;
            if (s != null) {
                tell(s);
            }
        }

        private void audio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
            // The stamper is called outside this object's lock, keeping the order stamper first
            // and picture next.
            stamper.onAudio(pts90k, adtsFrameCount, sampleRate, configuration);
            synchronized (this) {
                if (mode != Mode.JUDGING) {
                    return;
                }
                int rate = sampleRate > 0 ? sampleRate : 48_000; // 48 kHz when the rate is unknown
                // An AAC frame holds 1024 samples, so this counts 90 kHz ticks: 10 frames at 48
                // kHz give 10 * 1024 * 90,000 / 48,000 = 19,200 ticks, about 213 ms. Long
                // arithmetic keeps the product from overflowing.
                judge.heard(adtsFrameCount * 1024L * 90_000 / rate);
                decideIfKnown();
            }
        }

        private void video(VideoAccessUnit unit) {
            boolean place;
            // One reading of the mode per unit.
            synchronized (this) {
                if (mode == Mode.JUDGING) {
                    // While judging, every unit is stamped and held whether or not it conforms;
                    // the judge only records conformity.
                    judge.conforms(unit);
                    place = true;
                } else if (mode == Mode.PASSING) {
                    place = judge.conforms(unit);
                    if (!place && !outOfFormatSaid) {
                        outOfFormatSaid = true;
                        LOGGER.warn("Soundstage: Twitch channel {} began sending pictures that cannot be passed through as they are (H.264 Main profile, no B-frames, at most 30 a second, a keyframe at least every 2 seconds); those pictures are left out.", getChannelName());
                    }
                } else {
                    return;
                }
            }
            // The stamper sees every unit, as a gap when it is left out.
            if (place) {
                // This is outside the lock, since stamper.onVideo may call back into stamped().
                stamper.onVideo(unit);
            } else {
                stamper.gap();
            }
            synchronized (this) {
                if (mode == Mode.JUDGING) {
                    decideIfKnown();
                }
            }
        }

        /**
         * Keeps the bytes while judging, and feeds them to ffmpeg while
         * re-encoding.
         */
        private synchronized void feed(byte[] bytes, int offset, int length) {
            if (mode == Mode.JUDGING) {
                judged.write(bytes, offset, length);
                if (judged.size() > MAX_JUDGED_BYTES) {
                    decide(HouseFormat.Judge.Verdict.NOT_HOUSE, "no verdict in time");
                }
            } else if (mode == Mode.REENCODING) {
                // After a break, ffmpeg is restarted before it is given the bytes that follow.
                if (broke) {
                    broke = false;
                    try {
                        reencode.restart();
                    } catch (IOException e) {
                        giveUp("ffmpeg could not be started again after a break in the stream");
                        return;
                    }
                }
                if (!reencode.feed(bytes, offset, length)) {
                    giveUp("ffmpeg could not keep up with the stream");
                }
            }
        }

        private void decideIfKnown() {
            HouseFormat.Judge.Verdict v = judge.verdict();
            if (v != HouseFormat.Judge.Verdict.PENDING) {
                decide(v, judge.reason());
            }
        }

        private void decide(HouseFormat.Judge.Verdict verdict, String reason) {
            // A variant taller than asked for is re-encoded even in the house
            // format; an unknown variant is left to the judge.
            TwitchVariants.Variant variant = segments.chosen();
            // An unknown variant never counts as too tall.
            boolean tooTall = variant != null && variant.height() > maxHeight;
            VideoSink sink = videoSink;
            if (verdict == HouseFormat.Judge.Verdict.HOUSE && !tooTall) {
                mode = Mode.PASSING;
                // The judged bytes are no longer needed once the picture passes through.
                judged = null;
                if (placeHeld) {
                    placeHeld = false;
                    if (sink != null) {
                        call(sink::releasePicturePlace); // another channel may ask
                    }
                }
                LOGGER.info("Soundstage: Twitch channel {}'s picture is passed through as it is.", getChannelName());
                for (Placed placed : held) {
                    // Held units from an earlier run are dropped.
                    if (placed.generation() == generation) {
                        deliver(placed.millis(), placed.unit());
                    }
                }
                held.clear();
                return;
            }
            // The held source units are never shown when re-encoding; ffmpeg's output takes their
            // place.
            held.clear();
            String why = verdict == HouseFormat.Judge.Verdict.HOUSE
                    ? "it is taller than the screens ask for"
                    : reason;
            if (!ffmpeg) {
                giveUp("its picture needs re-encoding (" + why + "), and ffmpeg is not available");
                return;
            }
            // Re-encoding needs a picture place; without one the picture waits
            // for one to free.
            if (!placeHeld && (sink == null || !sink.takePicturePlace())) {
                mode = Mode.WAITING;
                judged = null;
                LOGGER.info("Soundstage: Twitch channel {} plays with sound only for now: its picture needs re-encoding ({}), and this server has no room for another picture yet; it comes when there is.", getChannelName(), why);
                if (sink != null) {
                    call(sink::abandon);
                }
                return;
            }
            // An unknown variant is passed as 0x0.
            PictureSize.Copy size = target.copy(
                    variant == null ? 0 : variant.width(), variant == null ? 0 : variant.height(), SoundstageConfig.maxVideoHeight());
            LiveReencode start = new LiveReencode("Twitch channel " + getChannelName(), size, this::reencoded);
            try {
                start.start();
            } catch (IOException e) {
                Ffmpeg.forget();
                giveUp("ffmpeg could not be started to re-encode its picture");
                return;
            }
            reencode = start;
            mode = Mode.REENCODING;
            // The place taken above, or held since process, now belongs to this re-encode, and
            // giving it up is left to the sink's abandon.
            placeHeld = true;
            // Pacing is judged from the start of the re-encode.
            pace.start(System.nanoTime());
            LOGGER.info("Soundstage: Twitch channel {}'s picture is re-encoded at {}x{}: {}.",
                    getChannelName(), size.width(), size.height(), why);
            byte[] read = judged.toByteArray();
            judged = null;
            // The bytes judged before a break are not fed, because ffmpeg restarts at the bytes
            // after it.
            boolean heldByJump = broke; // a break came while judging
            broke = false;
            // The judged bytes go to ffmpeg first, from the latest break when
            // the stream broke while judging.
            int from = heldByJump ? Math.min(brokeAt, read.length) : 0;
            if (from < read.length && !reencode.feed(read, from, read.length - from)) {
                giveUp("ffmpeg could not keep up with the stream");
            }
        }

        /** Places a unit ffmpeg produced, as the one {@link #stamped} may deliver. */
        private void reencoded(VideoAccessUnit unit) {
            synchronized (stamper) {
                // placingLate marks which stamped() call carries ffmpeg's output; while
                // re-encoding, the source units are dropped there. The lock is taken on the
                // stamper first, following the lock order.
                placingLate = unit;
                try {
                    stamper.placeLate(unit);
                } finally {
                    placingLate = null;
                }
            }
        }

        // -- the stamper's notices --

        @Override
        public synchronized void restart(long startMillis) {
            // The break is marked before the generation moves on, so ffmpeg restarts for the new
            // run.
            brokeHere();
            generation += 1;
            this.startMillis = startMillis;
            told = null;
            held.clear(); // held units belong to the previous run
            newestMillis = -1;
            VideoSink s = videoSink;
            // Only a picture still shown is begun anew.
            if (s != null && showsPicture()) {
                tell(s);
            }
        }

        @Override
        synchronized public void discontinuity() {
            brokeHere();
        }

        /** Marks a break in the stream; ffmpeg is restarted at the next bytes. */
        private void brokeHere() {
            broke = true;
            if (judged != null) {
                brokeAt = judged.size();
            }
            // A restarted re-encode gets a fresh pace.
            if (mode == Mode.REENCODING) {
                pace.start(System.nanoTime());
            }
        }

        @Override
        public synchronized void stamped(long ptsMillis, VideoAccessUnit unit) {
            if (mode == Mode.JUDGING) {
                held.add(new Placed(generation, ptsMillis, unit));
            } else if (mode == Mode.PASSING
                       || (mode == Mode.REENCODING && unit == placingLate)) {
                deliver(ptsMillis, unit);
            }
            // Other units are dropped.
        }

        private void deliver(long ptsMillis, VideoAccessUnit unit) {
            VideoSink s = videoSink;
            if (s == null) {
                return;
            }
            // A sink set since the run began is told begin before its first unit.
            if (s != told) {
                tell(s);
            }
            int g = generation;
            call(() -> s.accept(g, ptsMillis, unit));
            if (mode == Mode.REENCODING) {
                // Only re-encoded output is tracked, since only that is judged for pace.
                newestMillis = Math.max(newestMillis, ptsMillis);
            }
        }

        /**
         * Gives up re-encoding when ffmpeg failed or its picture falls behind
         * the sound.
         */
        synchronized void judgePace(long playedMillis) {
            if (mode != Mode.REENCODING || reencode == null) {
                return;
            }
            String failure = reencode.failure();
            if (failure != null) {
                giveUp(failure);
            } else if (pace.behind(System.nanoTime(), newestMillis, playedMillis)) {
                giveUp("its re-encoded picture cannot keep up with the sound");
            }
        }

        /**
         * Whether a place was taken for a picture that wants one: a waiting
         * picture, or a passing one that is better re-encoded.
         */
        synchronized boolean placeFreed() {
            // A passing picture may also take a place, when the segments say re-encoding serves it
            // better.
            boolean awaiting = mode == Mode.WAITING
                    || (mode == Mode.PASSING && ffmpeg && segments.betterWithReencode());
            if (!awaiting) {
                return false;
            }
            VideoSink sink = videoSink;
            // The place is taken last, so it is only taken when the sink can use it.
            if (sink == null || !sink.hasScreens() || !sink.wantsPicture() || !sink.takePicturePlace()) {
                return false;
            }
            return true;
        }

        /**
         * Leaves the picture for good; the sound plays on.
         */
        private void giveUp(String reason) {
            // With the mode at NONE, feed, video and stamped ignore everything after this.
            mode = Mode.NONE;
            if (reencode != null) {
                reencode.close();
            }
            reencode = null;
            judged = null;
            LOGGER.warn("Soundstage: Twitch channel {} plays on with sound only: {}.", getChannelName(), reason);
            SoundOnlyFallbacks.report(trackInfo.identifier, reason);
            VideoSink sink = videoSink;
            if (sink != null) {
                call(sink::abandon);
            }
        }

        /**
         * Ends the run once the stream ran out, letting ffmpeg finish its last
         * pictures first.
         */
        void end() {
            LiveReencode tail;
            // finish runs outside the lock, because ffmpeg's last units reach stamped(), which
            // needs this lock after the stamper's.
            synchronized (this) {
                tail = mode == Mode.REENCODING ? reencode : null;
            }
            if (tail != null) {
                tail.finish(FINISH_MILLIS, this::endRun);
            } else {
                endRun();
            }
        }

        private synchronized void endRun() {
            // Both the finish callback and end() may reach this point; the sink is told the end
            // only once.
            if (ended) {
                return;
            }
            ended = true;
            VideoSink sink = videoSink;
            int g = generation;
            // Only the sink that was told begin is told end.
            if (sink != null && sink == told) {
                call(() -> sink.end(g));
            }
        }

        /**
         * Drops the picture without ending the run.
         */
        synchronized void abandon() {
            ended = true; // no end is told after this
            mode = Mode.NONE;
            VideoSink sink = videoSink;
            if (sink != null) {
                call(sink::abandon);
            }
        }

        /**
         * Stops ffmpeg, if it runs.
         */
        void close() {
            LiveReencode r;
            // The re-encode is taken under the lock but closed outside it.
            synchronized (this) {
                r = reencode;
                reencode = null;
                judged = null;
            }
            if (r != null) {
                r.close();
            }
        }

        private boolean showsPicture() {
            return mode == Mode.JUDGING || mode == Mode.PASSING || mode == Mode.REENCODING;
        }

        private void tell(VideoSink sink) {
            told = sink;
            int g = generation;
            long when = startMillis;
            call(() -> sink.begin(g, when));
        }

        /**
         * A failing sink must not stop this track's sound.
         */
        private void call(Runnable event) {
            try {
                event.run();
            } catch (RuntimeException e) {
                // Only the first sink failure is logged; the later ones are dropped without a
                // word.
                if (!complained) {
                    complained = true;
                    LOGGER.error("Soundstage: the video sink failed while Twitch channel {} played; its sound plays on.", getChannelName(), e);
                }
            }
        }
    }
}
