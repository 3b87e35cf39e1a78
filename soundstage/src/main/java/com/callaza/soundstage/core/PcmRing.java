package com.callaza.soundstage.core;

import java.util.Arrays;

/**
 * A receiver's decoded frames, keyed by sequence number, over a window of the newest
 * {@link #CAPACITY} sequences: a frame falls off once a frame {@code CAPACITY} or more sequences
 * newer arrives. Frames are filed by the packet thread and read by the audio and render threads,
 * so every method locks the ring.
 */
public final class PcmRing {

    /**
     * 250 frames of 20 ms is five seconds: room for the start lead (25 frames by default), the
     * longest speaker delay (500 ms, 25 frames) and arrival jitter, several times over.
     */
    static final int CAPACITY = 250;

    private final long[] sequences = new long[CAPACITY];
    private final byte[][] stereo = new byte[CAPACITY][];
    private final short[][] surround = new short[CAPACITY][];
    private long lowest = -1;
    private long highest = -1;
    private int size;

    public PcmRing() {
        Arrays.fill(sequences, -1);
    }

    /**
     * Files a frame: 960 stereo frames of little-endian PCM and, when the packet carried it, the
     * six-channel frame (FL FR C LFE SL SR interleaved). A frame older than the window is dropped;
     * one already held is replaced.
     */
    public synchronized void add(long sequence, byte[] stereoPcm, short[] surroundPcm) {
        if (sequence < 0 || (highest >= 0 && sequence <= highest - CAPACITY)) return;
        if (sequence > highest) {
            // Whatever the window moves past goes, held frames and gaps alike; a jump of a whole
            // window or more leaves nothing.
            long firstKept = sequence - CAPACITY + 1;
            if (lowest >= 0 && lowest < firstKept) {
                for (long s = lowest; s < Math.min(firstKept, highest + 1); s++) drop(s);
                lowest = nextHeld(firstKept - 1);
            }
            highest = sequence;
        }
        int slot = slot(sequence);
        if (sequences[slot] != sequence) size++;
        sequences[slot] = sequence;
        stereo[slot] = stereoPcm;
        surround[slot] = surroundPcm;
        if (lowest < 0 || sequence < lowest) lowest = sequence;
    }

    /** The stereo frame for {@code sequence}, or null when it is not held. */
    public synchronized byte[] get(long sequence) {
        int slot = slot(sequence);
        return sequence >= 0 && sequences[slot] == sequence ? stereo[slot] : null;
    }

    /** The six-channel frame for {@code sequence}, or null when it is not held or came without one. */
    public synchronized short[] surround(long sequence) {
        int slot = slot(sequence);
        return sequence >= 0 && sequences[slot] == sequence ? surround[slot] : null;
    }

    /** The oldest sequence held, or -1 when empty. */
    public synchronized long lowestSequence() {
        return lowest;
    }

    /** The newest sequence held, or -1 when empty. */
    public synchronized long highestSequence() {
        return highest;
    }

    /** Frames held; gaps in the window do not count. */
    public synchronized int size() {
        return size;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized void clear() {
        Arrays.fill(sequences, -1);
        Arrays.fill(stereo, null);
        Arrays.fill(surround, null);
        lowest = -1;
        highest = -1;
        size = 0;
    }

    private void drop(long sequence) {
        int slot = slot(sequence);
        if (sequences[slot] != sequence) return;
        sequences[slot] = -1;
        stereo[slot] = null;
        surround[slot] = null;
        size--;
    }

    /** The first held sequence above {@code sequence}, or -1 when there is none. */
    private long nextHeld(long sequence) {
        for (long s = sequence + 1; s <= highest; s++) {
            if (sequences[slot(s)] == s) return s;
        }
        return -1;
    }

    private static int slot(long sequence) {
        return (int) Math.floorMod(sequence, (long) CAPACITY);
    }
}
