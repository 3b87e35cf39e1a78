package com.callaza.soundstage.core.video;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.jcodec.codecs.h264.H264Utils.Mv;
import org.jcodec.codecs.h264.decode.DeblockerInput;
import org.jcodec.codecs.h264.decode.deblock.DeblockingFilter;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.io.model.SliceHeader;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * The H.264 in-loop deblocking filter (clause 8.7) over one decoded picture, spread across
 * workers a macroblock row each.
 *
 * <p>The standard filters macroblocks in raster order, each one's vertical edges and then its
 * horizontal ones. A macroblock's filter reaches at most four samples into its left and upper
 * neighbours, so it only has to wait for the macroblock before it in its row and for the row above
 * to have finished the macroblock up and to its right. Rows run as a wavefront two macroblocks
 * apart, and the result is the same sample for sample as filtering in raster order.
 *
 * <p>Unlike JCodec's own filter, a slice with {@code disable_deblocking_filter_idc} 1 is left
 * unfiltered, as the standard says.
 *
 * <p>Boundary strengths come from the slice decoders' {@link DeblockerInput}; the sample filters
 * are JCodec's own.
 */
public final class H264Deblocker {

    /** A motion vector difference of four quarter samples, one whole sample, is an edge. */
    private static final int MV_LIMIT = 4;

    private final DeblockerInput input;

    /** Width and height in macroblocks. */
    private final int widthMbs;
    private final int heightMbs;

    public H264Deblocker(DeblockerInput input, int picWidthMbs, int picHeightMbs) {
        this.input = input;
        this.widthMbs = picWidthMbs;
        this.heightMbs = picHeightMbs;
    }

    /**
     * Filters the picture in place, returning once every row is done.
     *
     * <p>A row waits on the row above, so the workers must start the tasks in increasing order, as
     * both kinds of {@link DecodeWorkers} do: any row waited on has then already been taken.
     */
    public void deblock(Frame picture, DecodeWorkers workers) {
        // How many macroblocks of each row are filtered.
        AtomicIntegerArray done = new AtomicIntegerArray(heightMbs);
        workers.run(heightMbs, row -> filterRow(picture, row, done));
    }

    private void filterRow(Picture picture, int mbY, AtomicIntegerArray done) {
        int[][] bsV = new int[4][4];
        int[][] bsH = new int[4][4];
        try {
            for (int mbX = 0; mbX < widthMbs; mbX++) {
                if (mbY > 0) {
                    // The macroblock above and to the right must be done: its left edge writes
                    // into the bottom rows this macroblock's top edge reads.
                    awaitRow(done, mbY - 1, Math.min(widthMbs, mbX + 2));
                }
                filterMacroblock(picture, mbX, mbY, bsV, bsH);
                // Volatile, so the row below sees these samples once it sees the count.
                done.set(mbY, mbX + 1);
            }
        } finally {
            // A row that failed still releases the rows below it; the failure comes back out of
            // DecodeWorkers.run once they are done.
            done.set(mbY, widthMbs);
        }
    }

    private static void awaitRow(AtomicIntegerArray done, int row, int count) {
        for (int spins = 0; done.get(row) < count; spins++) {
            // The row above is being filtered right now and is at most a row's work ahead.
            if (spins < 100) {
                Thread.onSpinWait();
            } else {
                Thread.yield();
            }
        }
    }

    private void filterMacroblock(Picture picture, int mbX, int mbY, int[][] bsV, int[][] bsH) {
        int mbAddr = mbY * widthMbs + mbX;
        SliceHeader sh = input.shs[mbAddr];
        // Not decoded, or disable_deblocking_filter_idc 1: this macroblock's edges stay as they
        // are.
        if (sh == null || sh.disableDeblockingFilterIdc == 1) {
            return;
        }
        // With idc 2 only edges inside the slice are filtered.
        boolean left = mbX > 0 && (sh.disableDeblockingFilterIdc != 2 || input.shs[mbAddr - 1] == sh);
        boolean top = mbY > 0 && (sh.disableDeblockingFilterIdc != 2 || input.shs[mbAddr - widthMbs] == sh);

        boolean intra = isIntra(mbAddr);
        // bs[row][column] of the 4x4 luma blocks; column 0 of bsV and row 0 of bsH are the
        // macroblock's own left and top edges.
        for (int blkY = 0; blkY < 4; blkY++) {
            for (int blkX = 0; blkX < 4; blkX++) {
                int x = (mbX << 2) + blkX;
                int y = (mbY << 2) + blkY;
                if (blkX > 0 || left) {
                    int neighbour = blkX > 0 ? mbAddr : mbAddr - 1;
                    bsV[blkY][blkX] = strength(blkX == 0, intra || isIntra(neighbour), mbAddr, x, y, neighbour, x - 1, y);
                }
                if (blkY > 0 || top) {
                    int neighbour = blkY > 0 ? mbAddr : mbAddr - widthMbs;
                    bsH[blkY][blkX] = strength(blkY == 0, intra || isIntra(neighbour), mbAddr, x, y, neighbour, x, y - 1);
                }
            }
        }

        ColorSpace color = picture.getColor();
        int alphaOffset = sh.sliceAlphaC0OffsetDiv2 << 1;
        int betaOffset = sh.sliceBetaOffsetDiv2 << 1;
        for (int comp = 0; comp < color.nComp; comp++) {
            // log2 of a 4x4 luma block's size in this plane: 2 for luma, 1 for 4:2:0 chroma.
            int shiftX = 2 - color.compWidth[comp];
            int shiftY = 2 - color.compHeight[comp];
            int qp = input.mbQps[comp][mbAddr];
            // Luma with the 8x8 transform, and 4:2:0 chroma, have no edges at odd 4x4 blocks.
            boolean evenX = comp == 0 && input.tr8x8Used[mbAddr] || shiftX == 1;
            boolean evenY = comp == 0 && input.tr8x8Used[mbAddr] || shiftY == 1;

            // Vertical edges, left to right.
            for (int blkX = left ? 0 : 1; blkX < 4; blkX++) {
                if (blkX > 0 && evenX && (blkX & 1) == 1) {
                    continue;
                }
                // The macroblock edge uses the average of the two macroblocks' QPs.
                int edgeQp = blkX == 0 ? (input.mbQps[comp][mbAddr - 1] + qp + 1) >> 1 : qp;
                int indexA = clip51(edgeQp + alphaOffset);
                int indexB = clip51(edgeQp + betaOffset);
                for (int blkY = 0; blkY < 4; blkY++) {
                    filterVertical(picture, comp, ((mbX << 2) + blkX) << shiftX, ((mbY << 2) + blkY) << shiftY,
                            indexA, indexB, bsV[blkY][blkX], 1 << shiftY);
                }
            }

            // Horizontal edges, top to bottom.
            for (int blkY = top ? 0 : 1; blkY < 4; blkY++) {
                if (blkY > 0 && evenY && (blkY & 1) == 1) {
                    continue;
                }
                int edgeQp = blkY == 0 ? (input.mbQps[comp][mbAddr - widthMbs] + qp + 1) >> 1 : qp;
                int indexA = clip51(edgeQp + alphaOffset);
                int indexB = clip51(edgeQp + betaOffset);
                for (int blkX = 0; blkX < 4; blkX++) {
                    filterHorizontal(picture, comp, ((mbX << 2) + blkX) << shiftX, ((mbY << 2) + blkY) << shiftY,
                            indexA, indexB, bsH[blkY][blkX], 1 << shiftX);
                }
            }
        }
    }

    private boolean isIntra(int mbAddr) {
        return input.mbTypes[mbAddr] != null && input.mbTypes[mbAddr].isIntra();
    }

    /**
     * The boundary strength (8.7.2.1) between 4x4 luma block q at (xQ, yQ) and its neighbour p
     * across the edge, for frame macroblocks.
     */
    private int strength(boolean mbEdge, boolean intra, int addrQ, int xQ, int yQ, int addrP, int xP, int yP) {
        if (intra) {
            return mbEdge ? 4 : 3;
        }
        if (input.nCoeff[yQ][xQ] != 0 || input.nCoeff[yP][xP] != 0) {
            return 2;
        }
        return moves(addrQ, xQ, yQ, addrP, xP, yP) ? 1 : 0;
    }

    /**
     * Whether the two blocks predict from different pictures, with a different number of motion
     * vectors, or with vectors a whole sample or more apart.
     */
    private boolean moves(int addrQ, int xQ, int yQ, int addrP, int xP, int yP) {
        int q0 = input.mvs.getMv(xQ, yQ, 0);
        int q1 = input.mvs.getMv(xQ, yQ, 1);
        int p0 = input.mvs.getMv(xP, yP, 0);
        int p1 = input.mvs.getMv(xP, yP, 1);
        boolean usesQ0 = Mv.mvRef(q0) >= 0, usesQ1 = Mv.mvRef(q1) >= 0;
        boolean usesP0 = Mv.mvRef(p0) >= 0, usesP1 = Mv.mvRef(p1) >= 0;
        if ((usesQ0 ? 1 : 0) + (usesQ1 ? 1 : 0) != (usesP0 ? 1 : 0) + (usesP1 ? 1 : 0)) {
            return true;
        }
        // Pictures are compared as pictures, whichever list named them.
        Frame refQ0 = usesQ0 ? input.refsUsed[addrQ][0][Mv.mvRef(q0)] : null;
        Frame refQ1 = usesQ1 ? input.refsUsed[addrQ][1][Mv.mvRef(q1)] : null;
        Frame refP0 = usesP0 ? input.refsUsed[addrP][0][Mv.mvRef(p0)] : null;
        Frame refP1 = usesP1 ? input.refsUsed[addrP][1][Mv.mvRef(p1)] : null;

        if (usesQ0 != usesQ1) {
            // One vector each.
            Frame refQ = usesQ0 ? refQ0 : refQ1;
            Frame refP = usesP0 ? refP0 : refP1;
            return refQ != refP || far(usesQ0 ? q0 : q1, usesP0 ? p0 : p1);
        }
        if (!usesQ0) {
            // No vectors on either side.
            return false;
        }
        // Two vectors each.
        if (!(refQ0 == refP0 && refQ1 == refP1 || refQ0 == refP1 && refQ1 == refP0)) {
            return true;
        }
        if (refQ0 != refQ1) {
            // Two pictures: the vectors into the same picture are compared.
            return refQ0 == refP0 ? far(q0, p0) || far(q1, p1) : far(q0, p1) || far(q1, p0);
        }
        // Both vectors into one picture: an edge only when neither pairing keeps both close.
        return (far(q0, p0) || far(q1, p1)) && (far(q0, p1) || far(q1, p0));
    }

    private static boolean far(int mvA, int mvB) {
        return Math.abs(Mv.mvX(mvA) - Mv.mvX(mvB)) >= MV_LIMIT || Math.abs(Mv.mvY(mvA) - Mv.mvY(mvB)) >= MV_LIMIT;
    }

    private static int clip51(int index) {
        return Math.max(0, Math.min(51, index));
    }

    /** Filters across a vertical edge whose first q sample is at (x, y), for {@code rows} rows. */
    private static void filterVertical(Picture picture, int comp, int x, int y, int indexA, int indexB, int bs,
            int rows) {
        if (bs == 0) {
            return;
        }
        byte[] plane = picture.getPlaneData(comp);
        int stride = picture.getPlaneWidth(comp);
        for (int i = 0; i < rows; i++) {
            int q0 = (y + i) * stride + x;
            filter(plane, comp != 0, indexA, indexB, bs, q0, 1);
        }
    }

    /** Filters across a horizontal edge whose first q sample is at (x, y), for {@code columns} columns. */
    private static void filterHorizontal(Picture picture, int comp, int x, int y, int indexA, int indexB, int bs,
            int columns) {
        if (bs == 0) {
            return;
        }
        byte[] plane = picture.getPlaneData(comp);
        int stride = picture.getPlaneWidth(comp);
        for (int i = 0; i < columns; i++) {
            int q0 = y * stride + x + i;
            filter(plane, comp != 0, indexA, indexB, bs, q0, stride);
        }
    }

    /** One line of samples across the edge; {@code step} goes from p0 to q0. */
    private static void filter(byte[] plane, boolean chroma, int indexA, int indexB, int bs, int q0, int step) {
        if (bs == 4) {
            DeblockingFilter.filterBs4(indexA, indexB, plane, plane, q0 - 4 * step, q0 - 3 * step, q0 - 2 * step,
                    q0 - step, q0, q0 + step, q0 + 2 * step, q0 + 3 * step, chroma);
        } else {
            DeblockingFilter.filterBs(bs, indexA, indexB, plane, plane, q0 - 3 * step, q0 - 2 * step, q0 - step,
                    q0, q0 + step, q0 + 2 * step, chroma);
        }
    }
}
