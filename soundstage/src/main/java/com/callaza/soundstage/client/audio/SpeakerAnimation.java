package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.ConeExcursionModel;
import com.callaza.soundstage.core.LevelMeterModel;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.TraceBuffer;

import java.nio.ShortBuffer;

/**
 * The visual motion belonging to one speaker configuration — the speaker's cone excursion and its
 * level-meter trace, recorded per sequence so each speaker can read the value at its own position.
 *
 * <p>The model parameters come from the acoustics, not the block: the models are built from the
 * {@link SpeakerAcoustics} given at construction when the first frame is traced.
 */
public final class SpeakerAnimation {

    /** Identity of a shared animation — equal keys receive one and the same animation. */
    public record Key(ChannelMode channel, SpeakerAcoustics acoustics, float gain) {
    }

    /** Frames of animation history kept per trace. */
    private static final int HISTORY_FRAMES = 150;

    private final SpeakerAcoustics acoustics;

    private final TraceBuffer excursionTrace = new TraceBuffer(HISTORY_FRAMES);
    private final TraceBuffer levelTrace = new TraceBuffer(HISTORY_FRAMES);
    private ConeExcursionModel excursionModel;
    private LevelMeterModel levelModel;
    private long tracedSequence = Long.MIN_VALUE;

    SpeakerAnimation(SpeakerAcoustics acoustics) {
        this.acoustics = acoustics;
    }

    /**
     * Records the animation frames for one streamed mono frame. Only the newest sequence is
     * simulated — the models are stateful recurrences, so an older frame within the history cannot be
     * integrated without rewinding them and is skipped.
     */
    synchronized void trace(long sequence, ShortBuffer mono, float sampleRate) {
        // Long.MIN_VALUE means nothing has been traced yet, so the first frame is always accepted
        // whatever its sequence.
        if (tracedSequence != Long.MIN_VALUE && sequence <= tracedSequence) {
            // A repeated or older sequence still within the history is skipped. For example, with
            // 1000 traced, 900 (100 back) is ignored, while 800 (200 back, beyond 150) rebuilds
            // the models and is traced.
            if (tracedSequence - sequence <= HISTORY_FRAMES) {
                return;
            }
            // The sequence jumped back further than the history: rebuild the models from scratch.
            excursionModel = null;
            levelModel = null;
        }
        tracedSequence = sequence;
        // The models are built lazily, so the first frame's sample rate fixes their rate; a later
        // rate change has no effect until they are rebuilt.
        if (excursionModel == null) {
            excursionModel = new ConeExcursionModel(
                    sampleRate,
                    acoustics.getDriverResonanceHz(),
                    acoustics.getDriverQ(),
                    acoustics.getFullTravelReference()
            );
        }
        if (levelModel == null) {
            levelModel = new LevelMeterModel(sampleRate);
        }
        // Both traces are recorded under the same sequence so excursion and level samples stay
        // aligned.
        excursionTrace.record(sequence, excursionModel.trace(mono));
        levelTrace.record(sequence, levelModel.trace(mono));
    }

    float sampleExcursion(double sequence) {
        return excursionTrace.sample(sequence);
    }

    float sampleLevel(double sequence) {
        return levelTrace.sample(sequence);
    }

    /** The loudest traced level across {@code framesBack} frames behind the sequence. */
    float peakLevel(double sequence, int framesBack) {
        return levelTrace.peak(sequence, framesBack);
    }

    /** Drops the traced history and forgets the last traced sequence. */
    synchronized void clear() {
        excursionTrace.clear();
        levelTrace.clear();
        // The models keep their state, so the next traced frame continues their recurrences rather
        // than starting fresh.
        tracedSequence = Long.MIN_VALUE;
    }
}
