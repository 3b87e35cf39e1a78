package com.callaza.soundstage.core;

import java.util.ArrayDeque;

/**
 * Server-side input backlog for a live client. Three rules:
 *
 * <ol>
 * <li>PRIME: pulls answer filler until the target backlog has accumulated.
 * <li>CAP: when an accepted packet takes the backlog past the high-water mark, the
 * oldest packets are skipped down to the target backlog.
 * <li>NOTHING BUFFERED: the pull is served as filler and the prime gate re-arms.
 * </ol>
 *
 * <p>plus an upstream pace limit: accepted packets are metered by a token bucket, so
 * packets arriving faster than the sustained rate beyond the burst allowance are refused.
 */
public final class LiveInputBuffer {

    /** Frames the backlog must hold before the first audible pull (priming). */
    public static final int TARGET_FRAMES = 5;

    /** Backlog ceiling: past this the oldest packets are skipped down to the target. */
    public static final int HIGH_WATER_FRAMES = 15;

    /** The size ceiling on an accepted packet. */
    public static final int MAX_PACKET_BYTES = 1275;

    /** The upstream pace limit: 60/s sustained, a 25-packet burst. */
    public static final int PACKETS_PER_SECOND = 60;
    public static final int BURST_PACKETS = 25;

    /** Idle this long since the last accepted offer and the buffer counts as idle. */
    public static final long IDLE_NANOS = 10_000_000_000L;

    /** What happened to one offered packet. */
    public enum Offer { ACCEPTED, OVERSIZED, TOO_FAST, CLOSED }

    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    private boolean priming = true;
    private boolean closed;
    /**
     * Starts at construction, so idle() measures from creation until the first accepted offer.
     */
    private long lastOfferNanos;

    private long lastRefillNanos;

    /**
     * Starts full, so a burst of up to 25 packets right after connecting is accepted.
     */
    private double tokens = BURST_PACKETS;

    // Meters.
    private long accepted;
    private long refused;
    private long skipped;
    private long underruns;

    public LiveInputBuffer(long nowNanos) {
        lastOfferNanos = nowNanos;
        lastRefillNanos = nowNanos;
    }

    /** Offers one packet from the client. */
    public synchronized Offer offer(byte[] packet, long nowNanos) {
        if (closed) {
            return Offer.CLOSED;
        }
        // Null and empty packets are refused as OVERSIZED too.
        if (packet == null || packet.length == 0 || packet.length > MAX_PACKET_BYTES) {
            refused++;
            return Offer.OVERSIZED;
        }
        // UPSTREAM PACE: the token bucket refills at the sustained rate.
        tokens = Math.min(BURST_PACKETS, tokens + (nowNanos - lastRefillNanos) * PACKETS_PER_SECOND / 1_000_000_000.0);
        lastRefillNanos = nowNanos;
        // A refused offer consumes no token and leaves lastOfferNanos unchanged, so idle() tracks
        // accepted packets only.
        if (tokens < 1.0) {
            refused++;
            return Offer.TOO_FAST;
        }
        tokens -= 1.0;
        lastOfferNanos = nowNanos;
        accepted++;
        // CAP: past HIGH_WATER the oldest packets are skipped down to the target backlog.
        packets.addLast(packet);
        // Example: the 16th buffered packet drops the 11 oldest, leaving 5.
        if (packets.size() > HIGH_WATER_FRAMES) {
            skipTo(TARGET_FRAMES);
        }
        return Offer.ACCEPTED;
    }

    /**
     * The player asks for its next frame: a payload, or null = substitute filler for this
     * round (closed, prime gate or empty backlog). An empty pull during steady state
     * re-arms the prime gate.
     */
    public synchronized byte[] poll() {
        if (closed) {
            return null;
        }
        if (priming) {
            if (packets.size() < TARGET_FRAMES) {
                return null;
            }
            priming = false;
        }
        byte[] next = packets.pollFirst();
        // An underrun re-arms priming, so audio resumes only after TARGET_FRAMES packets have
        // built up again.
        if (next == null) {
            priming = true;
            underruns++;
        }
        return next;
    }

    /**
     * Skips the backlog down to the target so playback resumes from the newest audio
     * rather than stale packets.
     */
    public synchronized void rejoinEdge() {
        skipTo(TARGET_FRAMES);
    }

    private void skipTo(int frames) {
        while (packets.size() > frames) {
            packets.removeFirst();
            skipped++;
        }
    }

    /** Has no offer been accepted within the idle timeout? */
    public synchronized boolean idle(long nowNanos) {
        // Strictly greater: exactly IDLE_NANOS still counts as active.
        return nowNanos - lastOfferNanos > IDLE_NANOS;
    }

    /** Closes the buffer: pulls answer filler and offers are refused. */
    public synchronized void close() {
        closed = true;
        // Drops the backlog; the meters keep their counts.
        packets.clear();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    // ── Meters ──

    public synchronized int buffered() {
        return packets.size();
    }

    public synchronized long accepted() {
        return accepted;
    }

    public synchronized long refused() {
        return refused;
    }

    public synchronized long skipped() {
        return skipped;
    }

    public synchronized long underruns() {
        return underruns;
    }
}
