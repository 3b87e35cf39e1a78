package dev.calbevel.armalib.audio.pcm;

import java.util.ArrayDeque;

/**
 * Decoded PCM on its way to the sound engine: a decoder writes interleaved signed 16-bit samples, the sound
 * thread reads them, and the game thread may release the feed at any time.
 *
 * <p>The feed ends when the writer calls {@link #end()} or anyone calls {@link #release()}. After {@code end} the
 * samples already written are still read; {@code release} drops them and ignores later writes.
 */
public final class PcmFeed {

    private final PcmFormat format;
    private final ArrayDeque<short[]> chunks = new ArrayDeque<>();
    /** How far into the first chunk reading has got. */
    private int offset;
    private boolean ended;
    private boolean released;
    private long underruns;

    public PcmFeed(final PcmFormat format) {
        this.format = format;
    }

    public PcmFormat format() {
        return this.format;
    }

    /**
     * Appends {@code count} samples from {@code samples}; a count of whole frames. Ignored once the feed has
     * ended.
     */
    public synchronized void write(final short[] samples, final int count) {
        if (count % this.format.channels() != 0) {
            throw new IllegalArgumentException(count + " samples are not whole frames of "
                    + this.format.channels() + " channels");
        }
        if (this.ended || count == 0) {
            return;
        }
        final short[] chunk = new short[count];
        System.arraycopy(samples, 0, chunk, 0, count);
        this.chunks.add(chunk);
    }

    /** No more samples will be written; those already written are still read. */
    public synchronized void end() {
        this.ended = true;
    }

    /**
     * Copies up to {@code maxSamples} samples into {@code into[0..]} and returns how many; 0 when none are
     * ready.
     */
    public synchronized int read(final short[] into, final int maxSamples) {
        int copied = 0;
        while (copied < maxSamples && !this.chunks.isEmpty()) {
            final short[] chunk = this.chunks.peek();
            final int count = Math.min(maxSamples - copied, chunk.length - this.offset);
            System.arraycopy(chunk, this.offset, into, copied, count);
            copied += count;
            this.offset += count;
            if (this.offset == chunk.length) {
                this.chunks.poll();
                this.offset = 0;
            }
        }
        return copied;
    }

    /** Ended and read to the last sample. */
    public synchronized boolean isDrained() {
        return this.ended && this.chunks.isEmpty();
    }

    /** Counts a read that found nothing although the feed had not ended. */
    public synchronized void recordUnderrun() {
        this.underruns++;
    }

    /** How many reads found the feed empty before its end. */
    public synchronized long underruns() {
        return this.underruns;
    }

    /** Ends the feed and drops what is unread. Safe to call more than once, from any thread. */
    public synchronized void release() {
        this.released = true;
        this.ended = true;
        this.chunks.clear();
        this.offset = 0;
    }

    public synchronized boolean isReleased() {
        return this.released;
    }
}
