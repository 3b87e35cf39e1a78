package com.callaza.soundstage.core.video;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a transport stream through unchanged while feeding every byte read to a
 * {@link TsDemuxer}; closing the stream flushes the demuxer.
 */
public final class TsVideoTee extends FilterInputStream {

    private final TsDemuxer demuxer;

    private final byte[] single = new byte[1];

    public TsVideoTee(InputStream in, TsDemuxer demuxer) {
        super(in);
        this.demuxer = demuxer;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream, -1, is not fed.
        if (b >= 0) {
            single[0] = (byte) b;
            demuxer.accept(single, 0, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only bytes actually read are fed, so the demuxer sees exactly what the consumer sees.
        if (n > 0) {
            demuxer.accept(b, off, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        // Flushing first delivers the last access unit even if closing the underlying stream
        // throws.
        demuxer.flush();
        super.close();
    }
}
