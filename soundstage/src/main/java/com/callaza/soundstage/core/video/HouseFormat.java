package com.callaza.soundstage.core.video;

/**
 * The rules for video in the house format: H.264 Main profile, no B-frames, at most 30 pictures
 * a second and keyframes no further than two seconds apart.
 *
 * <p>This type is pure: a {@link Judge} decides from the bytes and timestamps it is fed and
 * nothing else.
 */
public final class HouseFormat {

    /** The H.264 Main profile, the only one the house format allows. */
    public static final int MAIN_PROFILE = 77;

    /**
     * The shortest gap allowed between two pictures on the 90 kHz clock: a 30.5th of a second,
     * rounded up, so 30 pictures a second are admitted.
     */
    public static final long MIN_PICTURE_GAP_TICKS = (long) Math.ceil(90_000.0 / 30.5);

    /**
     * Keyframes no further than two seconds apart.
     */
    public static final long MAX_KEYFRAME_GAP_TICKS = 2 * 90_000L;

    private HouseFormat() {
    }

    /**
     * What one coded picture holds: the profile of its SPS (negative when it has none), whether it
     * has an IDR slice, and whether it has a B slice.
     */
    public record Contents(int profile, boolean idr, boolean bSlice) {

        /** Walks the Annex B start codes of one access unit. */
        public static Contents of(final byte[] annexB) {

            // Profile, IDR and B-slice, updated NAL by NAL as they are walked.
            int[] state = {-1, 0, 0};

            // Each NAL starts after a 00 00 01 start code.
            int nalStart = -1;
            int offset = 0;

            // Stops three short of the end, so the three-byte look never reads past the array.
            while (offset + 2 < annexB.length) {
                if (annexB[offset] == 0 && annexB[offset + 1] == 0 && annexB[offset + 2] == 1) {
                    // Each start code closes the NAL before it. A four-byte start code leaves one
                    // trailing zero on that NAL, which read never looks at.
                    if (nalStart >= 0)
                        read(annexB, nalStart, offset, state);
                    nalStart = offset + 3;
                    offset += 3;
                } else {
                    offset++;
                }
            }

            // The last NAL runs to the end of the array. An array with no start code yields
            // profile -1 and neither flag.
            if (nalStart >= 0)
                read(annexB, nalStart, annexB.length, state);

            return new Contents(state[0], state[1] != 0, state[2] != 0);
        }

        // One NAL: its type from the header byte, then what it tells.
        private static void read(byte[] annexB, int from, int to, int[] state) {

            // An empty NAL, such as two start codes back to back, tells nothing.
            if (from >= to)
                return;

            // Type 7 is an SPS, 5 an IDR slice, 1 a non-IDR slice. A slice cut too short gives
            // slice type -1, and -1 % 5 is -1, so it never counts as B.
            int nalType = annexB[from] & 31;

            if (nalType == 7 && from + 1 < to) {
                // profile_idc is the first byte after the SPS header byte.
                state[0] = annexB[from + 1] & 255;
            } else if (nalType == 5) {
                state[1] = 1;
            }

            // slice_type 1 or 6 is a B slice.
            if ((nalType == 1 || nalType == 5) && sliceType(annexB, from + 1, to) % 5 == 1)
                state[2] = 1;
        }
    }

    /**
     * Judges a stream from its video access units and the sound heard with them. Each keyframe
     * starts a group of pictures; a group that ends with no fault passes, and the first fault
     * fails the stream.
     */
    public static final class Judge {

        /**
         * Sound heard with no keyframe for this much of it (2.5 s) means the keyframes are too far
         * apart, or there is no picture at all.
         */
        public static final long MAX_SOUND_WITHOUT_KEYFRAME_TICKS = 25 * 90_000L / 10;

        /**
         * A timestamp jump larger than this, either way, restarts the judging.
         */
        public static final long BREAK_TICKS = 9_0000L;
        /**
         * How the verdict stands: {@link #PENDING} until a group passes or a fault is found, and
         * the first decision is final.
         */
        public enum Verdict {PENDING, HOUSE, NOT_HOUSE}

        /**
         * Kept across units and restarts, since a stream's SPS may come once before many pictures.
         */
        private int profile = -1;
        private long lastKeyframe = Long.MIN_VALUE;
        private long lastPts = Long.MIN_VALUE;
        private boolean groupClean;
        /**
         * Only a keyframe resets this; restart leaves it, so sound keeps counting across a break.
         */
        private long soundSinceKeyframe;
        /**
         * Never cleared. It only picks the reason heard gives.
         */
        private boolean anyKeyframe;
        private Verdict verdict = Verdict.PENDING;
        private String reason = "";

        /**
         * Feeds one video access unit, and answers whether it conforms: false for the unit that
         * breaks the rules, and for pictures before the first keyframe, which are not judged. A
         * late keyframe still answers true, as it starts a group of its own.
         */
        public boolean conforms(VideoAccessUnit unit) {
            Contents contents = Contents.of(unit.annexB());

            // A unit without an SPS keeps the profile from an earlier one.
            if (contents.profile() >= 0)
                profile = contents.profile();

            long pts = unit.pts90k();

            // Compared after wrapping, so the 33-bit rollover is not taken for a jump. BREAK_TICKS
            // is one second.
            if (lastPts != Long.MIN_VALUE && Math.abs(signed33(pts - lastPts)) > BREAK_TICKS) {
                restart();
            }

            // Pictures before the first keyframe are skipped.
            if (lastKeyframe == Long.MIN_VALUE && !contents.idr()) {
                // lastPts is not updated, so the first keyframe is not timed against skipped
                // pictures.
                return false;
            }

            String verdict = null;
            boolean wrap = false;

            // Only the first fault in this order is reported for a unit.
            if (profile != MAIN_PROFILE) {
                verdict = profile < 0 ? "no SPS before its first picture"
                        : "H.264 profile " + profile + ", not Main";
            } else if (contents.bSlice()) {
                verdict = "B-frames";
            } else if (lastPts != Long.MIN_VALUE
                    && signed33(pts - lastPts) < MIN_PICTURE_GAP_TICKS) {
                // At 30 pictures a second the gap is 3000 ticks, over the 2951 allowed. At 31 it
                // is 2903 and fails.
                verdict = signed33(pts - lastPts) < 0
                        ? "pictures out of order" : "over 30 pictures a second";
            } else if (lastKeyframe != Long.MIN_VALUE
                    && signed33(pts - lastKeyframe) > MAX_KEYFRAME_GAP_TICKS) {
                verdict = "keyframes over 2 s apart";
                // Only a late keyframe is let through. A late non-keyframe fails as usual.
                wrap = contents.idr();
            }

            // Updated even for a faulty unit, so the next gap is measured from this one.
            lastPts = pts;
            if (verdict != null)
                fail(verdict);

            if (contents.idr()) {
                // The group this keyframe ends passes if every picture in it conformed.
                if (verdict == null && groupClean)
                    pass();
                // A late keyframe is reported, but still starts a clean group.
                lastKeyframe = pts;
                soundSinceKeyframe = 0;
                anyKeyframe = true;
                // After a late keyframe the fault is already recorded, but the new group is judged
                // clean from here.
                groupClean = verdict == null || wrap;
                return verdict == null || wrap;
            }

            if (verdict != null)
                // This unit is a fault: it spoils the group.
                groupClean = false;

            return verdict == null;
        }

        /**
         * Counts sound heard since the last keyframe; too much of it fails the stream.
         */
        public void heard(final long durationTicks) {
            // Negative durations count as nothing.
            soundSinceKeyframe += Math.max(0, durationTicks);
            if (soundSinceKeyframe > MAX_SOUND_WITHOUT_KEYFRAME_TICKS)
                fail(anyKeyframe ? "keyframes over 2 s apart" : "no H.264 picture with its sound");
        }

        /**
         * Ends the current group, passing it if it was clean, and waits for a new keyframe.
         */
        public void restart() {
            // The group open when the break came is judged as it stands.
            if (lastKeyframe != Long.MIN_VALUE && groupClean)
                pass();
            // profile, counted sound and the verdict are kept.
            lastKeyframe = Long.MIN_VALUE;
            lastPts = Long.MIN_VALUE;
            groupClean = false;
        }

        /** The verdict so far. */
        public Verdict verdict() {
            return verdict;
        }

        /** Why the stream failed, once {@link #verdict()} is {@link Verdict#NOT_HOUSE}, or "". */
        public String reason() {
            return reason;
        }

        private void pass() {
            // The first decision is final: a later pass does not undo a fail, nor a fail a pass.
            if (verdict == Verdict.PENDING)
                verdict = Verdict.HOUSE;
        }

        private void fail(String why) {
            if (verdict == Verdict.PENDING) {
                verdict = Verdict.NOT_HOUSE;
                reason = why;
            }
        }

    }

    /** A difference of 33-bit timestamps, wrapped into the signed range. */
    static long signed33(final long delta) {
        // 2^33, the range of a 90 kHz timestamp.
        long wrap = 8589934592L;
        long d = delta & wrap - 1L;
        // A step from 8589934000 to 100 gives -8589933900, which wraps to +692. A step back by one
        // tick gives -1.
        return d >= wrap / 2L ? d - wrap : d;
    }

    /**
     * The {@code slice_type} of a slice whose header starts at {@code from}: the unsigned
     * Exp-Golomb value right after {@code first_mb_in_slice}, read with emulation prevention
     * bytes removed; -1 when the bits run out.
     */
    static int sliceType(byte[] nal, final int from, final int to) {

        // The first 16 bytes of the header are enough for the two values.
        byte[] rbsp = new byte[Math.min(16, Math.max(0, to - from))];
        int length = 0;
        int zeros = 0;
        // Stops at 16 bytes or the end of the slice, whichever comes first.
        for (int i = from; i < to && length < rbsp.length; i++) {
            int b = nal[i] & 255;
            // A 03 after two zeros is an emulation prevention byte and is dropped, and the zero
            // count starts over after it.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            rbsp[length++] = (byte) b;
            zeros = b == 0 ? zeros + 1 : 0;
        }

        int[] bit = {0};
        // first_mb_in_slice is read only to move past it.
        if (readExpGolomb(rbsp, length, bit) < 0)
            return -1;
        return readExpGolomb(rbsp, length, bit);
    }

    /** One unsigned Exp-Golomb value, or -1 when the bits run out. */
    private static int readExpGolomb(byte[] data, final int byteLength, int[] bit) {
        int zeros = 0;
        while (true) {
            if (bit[0] >= byteLength * 8)
                return -1;
            int b = (data[bit[0] >> 3] >> (7 - (bit[0] & 7))) & 1;
            bit[0]++;
            if (b == 1)
                break;
            // More than 30 leading zeros would push 1 << zeros past an int, so such a value counts
            // as unreadable.
            if (++zeros > 30)
                return -1;
        }
        int value = 0;
        for (int i = 0; i < zeros; i++) {
            if (bit[0] >= byteLength * 8)
                return -1;
            value = value << 1 | ((data[bit[0] >> 3] >> (7 - (bit[0] & 7))) & 1);
            bit[0]++;
        }
        // Bits 1 give 0, 010 give 1, 011 give 2, and 00110 give 5.
        return (1 << zeros) - 1 + value;
    }

}
