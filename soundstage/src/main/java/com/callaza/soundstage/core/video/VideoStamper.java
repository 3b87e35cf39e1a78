package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;

/**
 * Stamps every picture with its display time in milliseconds, measured from the first audio rather than from its
 * own container timestamp. Pictures arriving before any audio are held, at most {@value #MAX_HELD} of them, and
 * stamped once the first audio anchors the timeline.
 */
public final class VideoStamper implements TsDemuxer.Listener {

    /** The sink for stamped pictures. */
    public interface Output {
        void stamped(long displayMillis, VideoAccessUnit unit);
    }

    /** How many pictures are held while waiting for the first audio; older ones are dropped. */
    public static final int MAX_HELD = 120;

    /** Added to every stamp to account for the AAC decoder's delay. */
    public static final long AAC_DECODER_DELAY_MILLIS = 15;

    /**
     * PES timestamps are 33 bits and wrap at 2^33 ticks.
     */
    private static final long WRAP = 1L << 33;
    /** One 1024-sample AAC frame at 48 kHz, in 90 kHz ticks. */
    static final long ADTS_FRAME_TICKS = 90_000L * 1024 / 48000;

    private final long startMillis;
    private final Output output;

    private final ArrayDeque<VideoAccessUnit> held = new ArrayDeque<>();
    private int dropped;
    private boolean anchored;
    private long anchorPts;
    private boolean measuring;
    private long lastPts;
    private long lastTicks;
    private long lastAudioPts;
    private long lastAudioTicks;

    /** The furthest end of the audio heard so far, in ticks from the first audio. */
    private long audioEndTicks;

    public VideoStamper(long startMillis, Output output) {
        this.startMillis = startMillis;
        this.output = output;
    }

    @Override
    public void onVideo(VideoAccessUnit unit) {
        if (anchored) {
            emit(unit);
            return;
        }
        // When full, the oldest held picture is dropped and counted.
        if (held.size() == MAX_HELD) {
            held.poll();
            dropped++;
        }
        held.add(unit);
    }

    @Override
    public void onAudio(long pts90k, int adtsFrameCount) {
        // The first audio is tick 0. Later packets add wrap-corrected differences, so a timestamp
        // wrap does not jump the timeline.
        long ticks = anchored ? (lastAudioTicks + signed33(pts90k - lastAudioPts)) : 0;
        lastAudioPts = pts90k;
        lastAudioTicks = ticks;
        // For example, a first packet with 3 frames ends at 3 × 1920 = 5760 ticks, which
        // audioMillis reports as 64.
        audioEndTicks = Math.max(audioEndTicks, ticks + adtsFrameCount * ADTS_FRAME_TICKS);
        if (anchored) {
            return;
        }
        anchored = true;
        anchorPts = pts90k;
        // Held pictures are stamped in arrival order against the new anchor.
        while (!held.isEmpty()) {
            emit(held.poll());
        }
    }

    /** Pictures dropped while waiting for the first audio. */
    public int dropped() {
        return dropped;
    }

    /** Whether any audio has been heard, anchoring the timeline. */
    public boolean heardAudio() {
        return anchored;
    }

    /** Where the audio heard so far ends, in milliseconds from the first audio, or zero before any. */
    public long audioMillis() {
        // floorDiv rounds down, including for negative values.
        return Math.floorDiv(audioEndTicks, 90);
    }

    private void emit(VideoAccessUnit unit) {
        long pts = unit.pts90k();
        // The first picture is measured from the first audio, later ones from the picture before.
        lastTicks = measuring ? lastTicks + signed33(pts - lastPts) : signed33(pts - anchorPts);
        lastPts = pts;
        measuring = true;
        // For example, startMillis 5000 and a picture 9000 ticks after the first audio give 5000 +
        // 15 + 100 = 5115.
        output.stamped(startMillis + AAC_DECODER_DELAY_MILLIS + Math.floorDiv(lastTicks, 90), unit);
    }

    /** A difference of 33-bit timestamps, wrapped into the signed range. */
    private static long signed33(long delta) {
        long d = delta & (WRAP - 1);
        // Results lie in ±2^32 ticks. A delta of -90 becomes 2^33 - 90 after masking and maps back
        // to -90.
        return d >= WRAP / 2 ? d - WRAP : d;
    }
}
