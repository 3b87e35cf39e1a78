package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.LiveVideoStamper;
import com.callaza.soundstage.core.video.TsDemuxer;
import com.callaza.soundstage.core.video.TsVideoTee;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.ChainedInputStream;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live Twitch stream that can show its picture.
 * <p>
 * The audio is played as LavaPlayer plays it. Beside it, the MPEG-TS segments
 * are teed into a demuxer whose stamped video goes to the track's video sink.
 * If the picture path fails, the track plays on with sound only.
 */
public final class TwitchVideoTrack extends TwitchStreamAudioTrack implements VideoCapableTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The byte every MPEG-TS packet starts with. */
    private static final int TS_SYNC_BYTE = 0x47;

    private final TwitchVideoSourceManager sourceManager;
    private volatile VideoSink videoSink;
    private volatile int targetHeight;
    private volatile boolean stopped;

    TwitchVideoTrack(AudioTrackInfo trackInfo, TwitchVideoSourceManager sourceManager) {
        super(trackInfo, sourceManager);
        this.sourceManager = sourceManager;
    }

    @Override
    public void setVideoSink(VideoSink sink) {
        videoSink = sink;
    }

    @Override
    public void setTargetHeight(int height) {
        targetHeight = height;
    }

    /**
     * How tall the picture should be: the asked height, capped by the configured
     * maximum, or the maximum itself when no height was asked for.
     */
    int pictureHeight() {
        int cap = SoundstageConfig.maxVideoHeight();
        int asked = targetHeight;
        // With a configured maximum of 720, asking for 1080 gives 720, and asking for 0 or less
        // gives 720.
        return asked > 0 ? Math.min(asked, cap) : cap;
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        VideoSink sink = videoSink;
        // The picture is shown only when a sink is set, has screens and wants a picture.
        boolean showing = sink != null && sink.hasScreens() && sink.wantsPicture();
        if (!showing && sink != null) {
            // Nobody to show the picture to this time.
            sink.abandon();
        }
        Picture picture = showing ? new Picture() : null;
        // Zero asks for sound only.
        int height = showing ? pictureHeight() : 0;

        try (TwitchVideoSourceManager.Segments segments =
                     sourceManager.streaming().open(sourceManager, getChannelName(), height)) {
            if (picture != null) {
                // The first generation begins only once the segments have opened.
                picture.begin();
            }

            // A one-element array lets the supplier lambda record that the segments ran out.
            boolean[] ranOut = {false};
            try (ChainedInputStream joined = new ChainedInputStream(() -> {
                InputStream next = segments.next();
                if (next == null) {
                    ranOut[0] = true;
                }
                // tap passes null through, which ends the chained stream.
                return tap(next, picture);
            })) {
                processJoinedStream(executor, joined);
            }

            // The picture ends with the stream, unless the track was stopped
            // before the segments ran out.
            if (picture != null && (ranOut[0] || !stopped)) {
                picture.end();
            }
        } catch (Exception | LinkageError e) {
            // A stopped track ends here; it does not start playing again through the fallback.
            if (stopped) {
                return;
            }
            // A picture that cannot show must not take the sound with it: the
            // track plays on through LavaPlayer's own path.
            String why = reasons(e);
            if (picture != null) {
                LOGGER.warn("Soundstage: Twitch channel {} plays on with sound only{}: {}",
                        getChannelName(), picture.stamper.heardAudio() ? "" : " from the start", why);
                SoundOnlyFallbacks.report(trackInfo.identifier, why);
                // The sink is abandoned before the fallback plays, since no picture will follow.
                picture.abandon(); // before LavaPlayer's own path takes over
            } else {
                LOGGER.warn("Soundstage: Twitch channel {} plays on through LavaPlayer's own path: {}",
                        getChannelName(), why);
            }
            // LavaPlayer's own path reads the stream again from its own rendition choice.
            super.process(executor);
        }
    }

    /**
     * Checks that a segment is MPEG-TS by its first byte and, when a picture is
     * wanted, tees its bytes into a demuxer on their way to the player.
     */
    private static InputStream tap(InputStream segment, Picture picture) throws IOException {
        if (segment == null) {
            return null;
        }
        // A one-byte pushback lets the first byte be checked and then put back for the player.
        PushbackInputStream peek = new PushbackInputStream(segment, 1);
        int first = peek.read();
        // An empty segment is passed on without the check.
        if (first >= 0) {
            peek.unread(first);
            if (first != TS_SYNC_BYTE) {
                // Not MPEG-TS: this path cannot play it.
                peek.close();
                throw new IOException("its segments are not MPEG-TS (first byte 0x" + Integer.toHexString(first) + ")");
            }
        }
        // With no picture wanted, only the first-byte check is applied and no demuxer is attached.
        return picture == null ? peek : new TsVideoTee(peek, new TsDemuxer(picture.stamper));
    }

    @Override
    public void stop() {
        // The flag is set before stopping, so a failure that stopping causes in process is not
        // taken for a fallback.
        stopped = true;
        super.stop();
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone starts with no video sink and no asked height.
        return new TwitchVideoTrack(trackInfo, sourceManager);
    }

    /** The failure's messages down its cause chain, without URLs; a FriendlyException wrapper gives way to its cause. */
    private static String reasons(Throwable failure) {
        // With FriendlyException("x", cause IOException "y"), the text starts at "y".
        Throwable first = failure instanceof FriendlyException
                && failure.getCause() != null ? failure.getCause() : failure;
        StringBuilder text = new StringBuilder();
        // The text stops growing once it passes 600 characters. The last message appended may run
        // past that.
        for (Throwable at = first; at != null && text.length() < 600; at = at.getCause()) {
            String message = at.getMessage() == null ? at.getClass().getSimpleName() : at.getMessage();
            // A message that only repeats its cause is left to the cause.
            if (at.getCause() != null && message.equals(at.getCause().toString())) {
                continue;
            }
            if (!text.isEmpty()) {
                text.append(" <- ");
            }
            text.append(message);
            // Guards against a cause chain that points back at itself.
            if (at.getCause() == at) {
                break;
            }
        }
        return FfmpegCommand.withoutUrls(text.toString());
    }

    /**
     * Delivers the stamped picture to the video sink.
     * <p>
     * Each restart of the timeline opens a new generation, and everything is
     * handed over with its generation. The sink is looked up anew for each access
     * unit; a sink that was not told the current generation's start is told it
     * first.
     */
    private final class Picture implements LiveVideoStamper.Output {

        final LiveVideoStamper stamper = new LiveVideoStamper(this);

        /**
         * Generations count up from 1 with each begin or restart. Sink calls carry the generation
         * current when they were made.
         */
        private int generation;
        /** The position the current generation starts from. */
        private long startMillis;
        /** The sink that was told the current generation's start. */
        private VideoSink told;
        private boolean complained;
        private boolean ended;

        void begin() {
            generation++;
            startMillis = 0;
            told = null;
            VideoSink sink = videoSink;
            if (sink != null) {
                tell(sink);
            }
        }

        @Override
        public void restart(long millis) {
            // The timeline starts over from a new position: a new generation.
            generation++;
            startMillis = millis;
            told = null;
            VideoSink sink = videoSink;
            if (sink != null) {
                tell(sink);
            }
        }

        @Override
        public void stamped(long ptsMillis, VideoAccessUnit unit) {
            VideoSink sink = videoSink;
            if (sink == null) {
                return;
            }
            if (sink != told) {
                // A sink arrived mid-stream: tell it where this generation starts.
                tell(sink);
            }
            // The generation is captured now, so the delivery carries the one this unit was
            // stamped in.
            int run = generation;
            call(() -> sink.accept(run, ptsMillis, unit));
        }

        void end() {
            // end takes effect at most once, and not at all after abandon.
            if (ended) {
                return;
            }
            ended = true;
            VideoSink sink = videoSink;
            int run = generation;
            // Only a sink that was told the current generation's start is told its end.
            if (sink != null && sink == told) {
                call(() -> sink.end(run));
            }
        }

        void abandon() {
            // Marked ended, so a later end does not also end the abandoned sink.
            ended = true;
            VideoSink sink = videoSink;
            if (sink != null) {
                call(sink::abandon);
            }
        }

        private void tell(VideoSink sink) {
            told = sink;
            int run = generation;
            long start = startMillis;
            call(() -> sink.begin(run, start));
        }

        /**
         * Nothing here may end the audio: the sink runs on the thread that is
         * playing it. The first failure is logged and later ones are not, because
         * this is called for every access unit.
         */
        private void call(Runnable delivery) {
            try {
                delivery.run();
            } catch (RuntimeException e) {
                if (!complained) {
                    complained = true;
                    LOGGER.error("Soundstage: the video sink failed while Twitch channel {} played; "
                            + "its sound plays on.", getChannelName(), e);
                }
            }
        }
    }

}
