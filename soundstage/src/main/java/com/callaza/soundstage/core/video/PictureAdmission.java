package com.callaza.soundstage.core.video;

/**
 * The decision to start a grab, held apart from the grab itself so the rule is testable on its
 * own. The first grab is always admitted; a further one only while the ceiling has room, after
 * the last admission has had {@link #SETTLE_NANOS} to settle, when the room reports copies held
 * back, and when the processors are not busy.
 *
 * <p>The settle window is measured from when the last grab was admitted.
 */
public final class PictureAdmission {

    /** How long an admission is given to settle before another is admitted. */
    public static final long SETTLE_NANOS = 3_000_000_000L;
    /** Grabs at or beyond which a box without a processor measure admits no more. */
    public static final int WITHOUT_MEASURE = 4;

    private boolean admittedBefore;
    private long lastAdmittedNanos;

    public enum Kind {
        ADMITTED,
        /** The grabs taken have reached the ceiling. */
        CEILING,
        SETTLING,
        /** The room reports no copies held back. */
        COPY_BEHIND,
        BUSY,
        /** No processor measure and {@link #WITHOUT_MEASURE} or more grabs already taken. */
        NO_MEASURE
    }

    public record Answer(Kind kind, CpuPressure.Reading reading) {
        public boolean admitted() {
            return kind == Kind.ADMITTED;
        }
    }

    /** What the loop can see of its own copies at the decision point. */
    public interface Room {
        /** Whether copies are held back. */
        boolean copiesHeldBack();

        /** A fresh processor reading. */
        CpuPressure.Reading processors();
    }

    /**
     * @param ceiling {@code <= 0} leaves the count uncapped
     */
    public synchronized Answer decide(int taken, int ceiling, long nowNanos, Room room) {
        // A ceiling of 0 or less never refuses.
        if (ceiling > 0 && taken >= ceiling) {
            return new Answer(Kind.CEILING, null);
        }
        // The first grab skips the settle and room checks, but it still starts the settle window
        // for the next one.
        if (taken == 0) {
            // Nothing running: admitted without a reading.
            return admit(nowNanos, null);
        }
        // Give the last admission time to settle.
        if (admittedBefore && nowNanos - lastAdmittedNanos < SETTLE_NANOS) {
            return new Answer(Kind.SETTLING, null);
        }
        // This is checked before processors(), so a reading is taken only once copies are held
        // back.
        if (!room.copiesHeldBack()) {
            return new Answer(Kind.COPY_BEHIND, null);
        }
        CpuPressure.Reading reading = room.processors();
        if (!reading.measured()) {
            // Without a measure, admit only while few grabs run.
            return taken >= WITHOUT_MEASURE
                    ? new Answer(Kind.NO_MEASURE, reading)
                    : admit(nowNanos, reading);
        }
        if (reading.busy()) {
            return new Answer(Kind.BUSY, reading);
        }
        return admit(nowNanos, reading);
    }

    private Answer admit(long nowNanos, CpuPressure.Reading reading) {
        admittedBefore = true;
        lastAdmittedNanos = nowNanos;
        return new Answer(Kind.ADMITTED, reading);
    }
}
