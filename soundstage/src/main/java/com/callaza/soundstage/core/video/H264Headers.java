package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Reads the coded picture size from the sequence parameter sets of an H.264
 * Annex B stream.
 */
public final class H264Headers {

    /**
     * nal_unit_type of a sequence parameter set in H.264.
     */
    private static final int NAL_TYPE_SPS = 7;

    private H264Headers() { }

    /**
     * The number of pixels in the largest picture the access unit declares,
     * or {@code 0} when nothing was recognised.
     *
     * @param accessUnit one access unit of Annex B packets, start codes and
     *                   NAL discriminators at its head
     * @return the pixels a frame coded under the access unit's largest
     *         parameter set supplies
     */
    public static long codedPixels(byte[] accessUnit) {
        // Stays 0 when the access unit holds no sequence parameter set, or none of them could be
        // read.
        long widest = 0;
        ByteBuffer remaining = ByteBuffer.wrap(accessUnit);
        ByteBuffer unit;
        // jcodec splits the buffer into NAL units at the start codes.
        while ((unit = H264Utils.nextNALUnit(remaining)) != null) {
            // An empty unit has no header byte to read.
            if (!unit.hasRemaining()) continue;
            // The low five bits of the NAL header byte are nal_unit_type; get() also steps past
            // that byte, so readSPS starts at the payload.
            if ((unit.get() & 0x1F) != NAL_TYPE_SPS) continue;
            SeqParameterSet sps;
            try {
                sps = H264Utils.readSPS(unit);
            } catch (RuntimeException e) {
                // A damaged set is skipped; the others are still read.
                continue;
            }
            // The largest set wins, so a single implausible set, reported as Long.MAX_VALUE,
            // decides the result.
            widest = Math.max(widest, codedPixels(sps));
        }
        return widest;
    }

    /** The coded size of one set, or {@link Long#MAX_VALUE} when it is not plausible. */
    private static long codedPixels(SeqParameterSet sps) {
        // A picture always occupies whole macroblocks; this is its coded size
        // before any cropping.
        long macroblocksWide = sps.picWidthInMbsMinus1 + 1L;
        long macroblocksHigh = sps.picHeightInMapUnitsMinus1 + 1L;
        // A count of zero or less cannot describe a picture.
        if (macroblocksHigh <= 0 || macroblocksWide <= 0) {
            return Long.MAX_VALUE;
        }
        int pixelsPerColumn = 16;
        // Without frame_mbs_only a map unit spans two macroblock rows.
        int pixelsPerRow = sps.frameMbsOnlyFlag ? 16 : 32;
        try {
            // Each factor fits in a long, but their product may not; an overflow counts as
            // implausible.
            return Math.multiplyExact(
                    macroblocksWide * pixelsPerColumn,
                    macroblocksHigh * pixelsPerRow);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
