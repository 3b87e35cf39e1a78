package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.POCManager;
import org.jcodec.codecs.h264.decode.DeblockerInput;
import org.jcodec.codecs.h264.decode.FrameReader;
import org.jcodec.codecs.h264.decode.SliceDecoder;
import org.jcodec.codecs.h264.decode.SliceReader;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.RefPicMarking;
import org.jcodec.codecs.h264.io.model.RefPicMarkingIDR;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.SliceHeader;
import org.jcodec.common.IntObjectMap;
import org.jcodec.common.model.ColorSpace;

/**
 * A pure-Java H.264 decoder built on the decoding core of JCodec, driven a coded picture at a time.
 *
 * <p>Only progressive 4:2:0 8-bit streams of the baseline, main and high profiles are handled. A
 * picture this decoder cannot handle is skipped: {@link #decode(byte[])} returns null for it.
 *
 * <p>This decoder is <b>not</b> thread-safe. Every picture of one stream must be decoded one at a
 * time and in bitstream order, from one thread.
 *
 * <h2>Within-frame parallelism</h2>
 * <p>The work <em>inside</em> one picture is parallel all the same: its slices are handed to
 * separate workers, and deblocking is spread over the workers too.
 */
public final class H264FrameDecoder {

    /**
     * H.264 NAL unit type of a sequence parameter set.
     */
    private static final int NAL_TYPE_SPS = 7;

    /**
     * How many plane sets no reference names are kept for reuse, rather than allocated anew.
     */
    private static final int MAX_SPARE = 2;

    /**
     * Runs the slice decoding and the deblocking of one picture.
     */
    private final DecodeWorkers workers;

    private final FrameReader reader = new FrameReader();
    private final POCManager poc = new POCManager();

    /**
     * The pictures a later one may still read from: short-term ones by frame number, long-term
     * ones by their long-term index.
     */
    private Frame[] shortRefs;
    private IntObjectMap<Frame> longRefs;

    /**
     * Plane sets no reference names, kept for the next picture of the same coded size.
     */
    private final List<byte[][]> spare = new ArrayList<>();

    /**
     * The deblocking input per plane set, kept with the buffers and cleared before every reuse.
     */
    private final Map<byte[][], DeblockerInput> inputs = new IdentityHashMap<>();

    /**
     * The planes of the last non-reference picture handed out. They cannot be reused while the
     * caller may still read them, so they go back to the spares when the next picture is decoded.
     */
    private byte[][] lent;

    /**
     * The coded size the spares were made for; a change of size forgets them all.
     */
    private int codedWidth;
    private int codedHeight;

    /**
     * The colour matrix read from the most recent SPS's VUI, or BT.601 until one has been seen.
     */
    private ColorMatrix matrix = ColorMatrix.BT601;
    private boolean fullRange = false;


    public H264FrameDecoder() {
        this(DecodeWorkers.direct());
    }

    public H264FrameDecoder(DecodeWorkers workers) {
        this.workers = workers;
    }

    /** A decoded picture at its cropped size, and the conversion to RGBA it still needs. */
    public record Picture(int width, int height, ColorMatrix matrix, boolean fullRange, org.jcodec.common.model.Picture planes) {

        /** Converts to RGBA on the calling thread. */
        public void toRgba(ByteBuffer out) {
            toRgba(out, DecodeWorkers.direct());
        }

        /**
         * The same conversion, striped across the workers by output rows. The stripes are
         * disjoint rows, so the result is the same as the inline conversion.
         */
        public void toRgba(ByteBuffer out, DecodeWorkers workers) {
            Conversion conversion = new Conversion(this, out);

            // Two stripes per worker; the direct workers run them inline either way.
            int stripes = Math.min(height, workers.parallelism() * 2);

            // Only a height of 0 or 1, or no parallelism, leaves a single stripe or none; rows(0,
            // 0) writes nothing.
            if (stripes <= 1) {
                conversion.rows(0, height);
            } else {
                // Bounds by integer division tile the rows with no gap or overlap: 1080 rows in 8
                // stripes give 0 to 135, 135 to 270 and so on, and the last ends at height. Since
                // stripes never exceed height, no stripe is empty.
                workers.run(stripes, stripe -> conversion.rows(
                        height * stripe / stripes,
                        height * (stripe + 1) / stripes));
            }
        }
    }

    /**
     * One picture's conversion to RGBA, with the constants that do not depend on the pixel worked
     * out once. Clipping is a lookup in a table rather than bounds checks.
     */
    private static final class Conversion {

        /**
         * Where zero sits in the clamp table, which covers sums from -1024 to 2047.
         */
        private static final int CLAMP_OFFSET = 1024;
        /**
         * Indices run from 0 to 3071, so the coefficients must keep every shifted sum inside -1024
         * to 2047 or the lookup leaves the table.
         */
        private static final int[] CLAMP = new int[3072];

        static {
            for (int i = 0; i < CLAMP.length; i++) {
                // Entry i holds i - 1024 clamped to 0..255, so CLAMP[s + CLAMP_OFFSET] is s
                // clipped to a byte.
                CLAMP[i] = Math.max(0, Math.min(255, i - CLAMP_OFFSET));
            }
        }

        private final Picture picture;

        /**
         * The destination as little-endian words: one store per packed pixel, with R,G,B,A from
         * the least significant byte.
         */
        private final IntBuffer out;

        private final ColorMatrix.Coefficients coefficients;

        Conversion(Picture picture, ByteBuffer out) {
            this.picture = picture;
            // duplicate() gives this conversion its own position and byte order and leaves the
            // caller's buffer as it was. The int view starts at the caller's position and needs
            // width * height words, four bytes per pixel.
            this.out = out.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            this.coefficients = picture.matrix().coefficients(picture.fullRange());
        }

        /**
         * Converts one stripe of rows. Only the stripe of the output is written, so the stripes
         * are disjoint and may run at once.
         */
        void rows(int from, int to) {
            org.jcodec.common.model.Picture planes = picture.planes();
            int width = picture.width();

            // Plane data, strides and the crop origin.
            byte[] l = planes.getPlaneData(0), cb = planes.getPlaneData(1), cr = planes.getPlaneData(2);
            // Strides are the coded plane widths, not the cropped width: a 1920-wide 4:2:0 picture
            // has a luma stride of 1920 and a chroma stride of 960.
            int lumaWidth = planes.getPlaneWidth(0), chromaWidth = planes.getPlaneWidth(1);
            int cropX = planes.getStartX(), cropY = planes.getStartY();

            int yScale = coefficients.yScale256();
            // Samples are stored as signed bytes, 128 below their value, so 128 is added back
            // before the luma offset comes off. The extra 128 makes the later shift by 8 round to
            // nearest. With yScale 256 and yOffset 0, a stored -128 gives yy = 128, which shifts
            // to 0.
            int yOffset = yScale * (128 - coefficients.yOffset()) + 128; // pre-scaled, rounding folded in
            int rCr = coefficients.rCr256(), gCb = coefficients.gCb256(), gCr = coefficients.gCr256();
            int bCb = coefficients.bCb256();

            // One row is built in a scratch array and written out in one call.
            int[] row = new int[width];

            for (int y = from; y < to; y++) {
                int lumaAt = (cropY + y) * lumaWidth + cropX;
                // Chroma is subsampled by two both ways, so luma rows 4 and 5 both read chroma row
                // 2.
                int chromaRow = ((cropY + y) >> 1) * chromaWidth + (cropX >> 1);

                for (int x = 0; x < width; x++) {
                    int chromaAt = chromaRow + (x >> 1);
                    // Chroma is used signed, centred on zero, which is why no 128 is subtracted
                    // here.
                    int u = cb[chromaAt], v = cr[chromaAt];

                    int rc = rCr * v;
                    int gc = -gCb * u - gCr * v;
                    int bc = bCb * u;

                    int yy = yScale * l[lumaAt + x] + yOffset;

                    // Addition binds tighter than the shift, so the whole sum is shifted. The
                    // shift floors, and the table clips what falls outside 0..255.
                    int r = CLAMP[(yy + rc >> 8) + CLAMP_OFFSET];
                    int g = CLAMP[(yy + gc >> 8) + CLAMP_OFFSET];
                    int b = CLAMP[(yy + bc >> 8) + CLAMP_OFFSET];

                    row[x] = r | g << 8 | b << 16 | 0xFF000000;

                    // The second pixel of the pair shares its chroma, so rc, gc and bc are reused.
                    if ((x & 1) == 0 && x + 1 < width) {
                        x++;
                        yy = yScale * l[lumaAt + x] + yOffset;
                        r = CLAMP[(yy + rc >> 8) + CLAMP_OFFSET];
                        g = CLAMP[(yy + gc >> 8) + CLAMP_OFFSET];
                        b = CLAMP[(yy + bc >> 8) + CLAMP_OFFSET];
                        row[x] = r | g << 8 | b << 16 | 0xFF000000;
                    }
                }

                // The absolute bulk put leaves the buffer's position alone, so stripes writing
                // through this view never move a shared position. Row y starts at word y * width.
                out.put(y * width, row, 0, width);
            }
        }
    }

    /**
     * Decodes one coded picture, or returns null when there is none or it cannot be decoded.
     */
    public Picture decode(final byte[] annexB) {
        try {
            // Runs first, so the matrix and range handed out come from an SPS in this same access
            // unit when it carries one.
            scanForSps(annexB);
            Frame frame = decodeFrame(H264Utils.splitFrame(ByteBuffer.wrap(annexB)));

            if (frame == null)
                return null;

            // Cropped: the coded size is macroblock-aligned past the real picture, so 1080 rows
            // are coded as 1088.
            return new Picture(frame.getCroppedWidth(), frame.getCroppedHeight(), matrix, fullRange, frame);
        } catch (RuntimeException ignored) {
            // A stream refused by validate and any other runtime failure both come out as null. An
            // Error passes through.
            return null;
        }
    }

    /**
     * Decodes one picture's worth of NAL units, or returns null when they hold no slice.
     */
    private Frame decodeFrame(List<ByteBuffer> nals) {
        // The previous non-reference picture's planes return to the spares first, so take() can
        // reuse them for this picture. The caller must be done with that picture by now.
        if (lent != null) {
            release(lent);
            lent = null;
        }

        List<SliceReader> slices = reader.readFrame(nals);

        // A call with no slice, for example one carrying only parameter sets, yields null and
        // leaves the references alone.
        if (slices == null || slices.isEmpty())
            return null;

        // The first slice's header describes the picture.
        SliceReader first = slices.get(0);
        NALUnit firstNu = first.getNALUnit();
        SliceHeader sh = first.getSliceHeader();
        SeqParameterSet sps = sh.sps;

        // Checked before take(), so a refused picture holds no planes.
        validate(sps, sh.pps);

        // Macroblocks are 16 pixels wide: 120 macroblocks across make a luma width of 1920.
        int lumaWidth = (sps.picWidthInMbsMinus1 - (-1)) << 4;
        int mbHeight = SeqParameterSet.getPicHeightInMbs(sps);
        // resize runs before take(), so take() never hands out spares of an old size.
        resize(lumaWidth, mbHeight << 4);

        int picWidthMbs = lumaWidth >> 4;
        int picHeightMbs = mbHeight;
        // log2_max_frame_num_minus4 = 0 gives 16 frame numbers, and so 16 short-term slots.
        int maxFrameNum = 1 << (sps.log2MaxFrameNumMinus4 + 4);

        // Sized by the frame-number range of the current SPS; a change of range releases every
        // reference first.
        if (shortRefs == null || shortRefs.length != maxFrameNum) {
            if (shortRefs != null)
                clearAll();
            shortRefs = new Frame[maxFrameNum];
            longRefs = new IntObjectMap<>();
        }

        byte[][] planes = take();

        // If decoding fails, the planes go back to the spares unless something still names them.
        try {
            DeblockerInput input = inputFor(planes, sps, picWidthMbs, mbHeight);
            Frame result = H264Decoder.createFrame(sps, planes, sh.frameNum, sh.sliceType, input.mvs, input.refsUsed,
                    poc.calcPOC(sh, firstNu));

            // Copies for the tasks below.
            Frame[] shortNow = shortRefs;
            IntObjectMap<Frame> longNow = longRefs;

            // The slices of one picture are decoded in parallel; each writes only its own
            // macroblocks.
            workers.run(slices.size(), task -> new SliceDecoder(sps, shortNow, longNow, input, result)
                    .decodeFromReader(slices.get(task)));

            // Width and height in macroblocks.
            new H264Deblocker(input, picWidthMbs, picHeightMbs).deblock(result, workers);

            // A reference picture is marked into the references; a non-reference one is lent out
            // and its planes reclaimed on the next call.
            if (firstNu.nal_ref_idc != 0) {
                // An IDR's marking replaces every reference. Any other reference picture follows
                // its own marking or the sliding window.
                if (firstNu.type == NALUnitType.IDR_SLICE)
                    markIdr(sh.refPicMarkingIDR, result, sh);
                else
                    mark(sh.refPicMarkingNonIDR, result, sh, sps);
            } else {
                // These planes stay out of the spares until the next call.
                lent = result.getData();
            }

            return result;
        } catch (RuntimeException | Error abandoned) {
            // Planes already lent or named by a reference are left where they are. Releasing them
            // too would let take() hand out planes still in use.
            if (lent != planes && !referenced(planes))
                release(planes);
            // decode turns a RuntimeException into null, while an Error goes on to the caller.
            throw abandoned;
        }
    }

    /**
     * Whether a reference picture still names these planes.
     */
    private boolean referenced(byte[][] planes) {
        // Compared by identity, as the spares and inputs are.
        for (Frame frame : shortRefs)
            if (frame != null && frame.getData() == planes) return true;

        for (int num : longRefs.keys()) {
            Frame frame = longRefs.get(num);
            if (frame != null && frame.getData() == planes) return true;
        }

        return false;
    }

    /**
     * Forgets every spare when the coded size changes.
     */
    private void resize(int lumaWidth, int lumaHeight) {

        // codedWidth and codedHeight start at 0, so the first picture always sets them and has no
        // spares to forget.
        if (lumaWidth == codedWidth && lumaHeight == codedHeight)
            return;

        codedWidth = lumaWidth;
        codedHeight = lumaHeight;

        for (byte[][] stale : spare) {
            // Only the spares' inputs go. Planes still held by references keep theirs until
            // released, when the size check in release drops them.
            inputs.remove(stale);
        }

        spare.clear();
    }

    /**
     * The deblocking input for these planes: the kept one, cleared, when its shape still fits,
     * otherwise a new one.
     */
    private DeblockerInput inputFor(byte[][] planes, SeqParameterSet sps, int picWidthMbs, int mbHeight) {
        DeblockerInput input = inputs.get(planes);

        // For 1920 x 1088 the shape is 120 x 68 macroblocks: 8160 macroblock types, and 272 rows
        // of 480 coefficient counts, four per macroblock each way.
        if (input == null || input.mbTypes.length != picWidthMbs * mbHeight
                || input.nCoeff.length != mbHeight << 2 || input.nCoeff[0].length != picWidthMbs << 2) {
            // The new input replaces any kept one of the wrong shape under these planes.
            input = new DeblockerInput(sps);
            inputs.put(planes, input);
            return input;
        }

        // Cleared for reuse rather than rebuilt.
        for (int[] row : input.nCoeff)
            Arrays.fill(row, 0);
        input.mvs.clear();
        Arrays.fill(input.mbTypes, null);
        Arrays.fill(input.tr8x8Used, false);
        for (int[] row : input.mbQps)
            Arrays.fill(row, 0);
        Arrays.fill(input.shs, null);
        Arrays.fill(input.refsUsed, null);

        return input;
    }

    /**
     * The most recently released spare, or newly allocated planes of the coded size when there
     * is nothing to reuse.
     */
    private byte[][] take() {
        // The last released comes back first.
        if (!spare.isEmpty())
            return spare.remove(spare.size() - 1);

        // Plane 0 is codedWidth * codedHeight bytes, which is what release checks.
        return org.jcodec.common.model.Picture
                .create(codedWidth, codedHeight, ColorSpace.YUV420J).getData();
    }

    /**
     * Offers planes no reference names to the spares. Only their size is checked, which is enough
     * because a resize clears the spares. Planes of another size, or beyond the spares' room, are
     * dropped along with their deblocking input.
     */
    private void release(byte[][] planes) {
        // Planes of another size can only come from before a resize.
        if (planes[0].length == codedWidth * codedHeight && spare.size() < MAX_SPARE) {
            spare.add(planes);
        } else {
            inputs.remove(planes);
        }
    }

    /**
     * Releases the planes of a picture no reference names any more.
     */
    private void release(Frame frame) {

        // Empty slots are null and skipped.
        if (frame != null)
            release(frame.getData());
    }

    private void markIdr(RefPicMarkingIDR refPicMarking, Frame picture, SliceHeader sh) {
        // An IDR restarts referencing; everything older is gone.
        clearAll();

        if (refPicMarking.isUseForlongTerm()) {
            // A long-term IDR takes long-term index 0.
            longRefs.put(0, picture);
            picture.setShortTerm(false);
        } else {
            // Short-term references are filed under their frame number.
            shortRefs[sh.frameNum] = picture;
        }
    }

    /**
     * Releases every reference picture, short-term and long-term.
     */
    private void clearAll() {
        for (int i = 0; i < shortRefs.length; i++) {
            release(shortRefs[i]);
            shortRefs[i] = null;
        }
        // Released before the map is cleared, while they can still be looked up.
        for (int slot : longRefs.keys()) {
            release(longRefs.get(slot));
        }
        longRefs.clear();
    }

    /**
     * Applies a reference picture's marking, or the sliding window when it has none. Frame-number
     * differences wrap with {@code Math.floorMod}, so a negative one cannot index off the array.
     */
    private void mark(RefPicMarking refPicMarking, Frame picture, SliceHeader sh, SeqParameterSet sps) {
        // floorMod by this keeps every index in 0..maxFrames - 1: with 16 frame numbers, frame 2
        // less 5 gives 13.
        int maxFrames = 1 << (sps.log2MaxFrameNumMinus4 + 4);
        // Stays the current picture unless MARK_LONG files it as long-term. After that it is not
        // also filed short-term.
        Frame toShort = picture;

        if (refPicMarking != null) {
            for (RefPicMarking.Instruction instruction : refPicMarking.getInstructions()) {
                switch (instruction.getType()) {
                    case REMOVE_SHORT: {
                        int n = Math.floorMod(sh.frameNum - instruction.getArg1(), maxFrames);
                        release(shortRefs[n]);
                        shortRefs[n] = null;
                        break;
                    }
                    case REMOVE_LONG: {
                        // Released before removal, while the map still names it.
                        release(longRefs.get(instruction.getArg1()));
                        longRefs.remove(instruction.getArg1());
                        break;
                    }
                    case CONVERT_INTO_LONG: {
                        int n = Math.floorMod(sh.frameNum - instruction.getArg1(), maxFrames);
                        // Whatever held the target index is released before being overwritten.
                        release(longRefs.get(instruction.getArg2()));
                        longRefs.put(instruction.getArg2(), shortRefs[n]);
                        shortRefs[n] = null;
                        longRefs.get(instruction.getArg2()).setShortTerm(false);
                        break;
                    }
                    case TRUNK_LONG: {
                        for (int num : longRefs.keys()) {
                            // arg1 - 1 is the highest index kept: arg1 = 2 keeps indices 0 and 1.
                            if (num > instruction.getArg1() - 1) {
                                release(longRefs.get(num));
                                longRefs.remove(num);
                            }
                        }
                        break;
                    }
                    case CLEAR:
                        clearAll();
                        break;
                    case MARK_LONG:
                        // Whatever held this long-term index is released before the current
                        // picture takes it.
                        release(longRefs.get(instruction.getArg1()));
                        toShort.setShortTerm(false);
                        longRefs.put(instruction.getArg1(), toShort);
                        toShort = null;
                        break;
                }
            }
        }

        if (toShort != null) {
            // A picture already filed under this frame number is released before being replaced.
            release(shortRefs[sh.frameNum]);
            shortRefs[sh.frameNum] = toShort;
        }

        // Sliding window when there is no explicit marking: drop the oldest short-term reference.
        if (refPicMarking == null) {
            // Long-term references use up slots of numRefFrames, but at least one short-term slot
            // stays.
            int shortCount = Math.max(1, sps.numRefFrames - longRefs.size());
            int minFrameNum = Integer.MAX_VALUE;
            int minFn = 0;
            int shortTerm = 0;
            for (Frame ref : shortRefs) {
                if (ref != null) {
                    int fn = ref.getFrameNo();
                    // A frame number above the current one predates the wrap, so it counts as
                    // older. With 16 frame numbers and current 1, frame 14 counts as -2 and goes
                    // before frame 0.
                    if (fn > sh.frameNum)
                        fn -= maxFrames;
                    if (fn < minFrameNum) {
                        minFrameNum = fn;
                        // The unwrapped frame number is the slot the picture is filed under.
                        minFn = ref.getFrameNo();
                    }
                    shortTerm++;
                }
            }
            // The count includes the picture just filed above, so with numRefFrames 4 and no
            // long-term ones, a fifth short-term picture drops the oldest.
            if (shortTerm > shortCount){
                release(shortRefs[minFn]);
                shortRefs[minFn] = null;
            }
        }
    }

    /**
     * Refuses streams this decoder cannot decode correctly, rather than decoding them into
     * something that only looks like pixels.
     */
    private static void validate(SeqParameterSet sps, PictureParameterSet pps) {
        if (sps.mbAdaptiveFrameFieldFlag) {
            throw new IllegalStateException("MBAFF");
        }
        if (sps.bitDepthLumaMinus8 != 0 || sps.bitDepthChromaMinus8 != 0) {
            throw new IllegalStateException("high bit depth");
        }
        if (sps.chromaFormatIdc != ColorSpace.YUV420J) {
            throw new IllegalStateException(sps.chromaFormatIdc + " colour");
        }
        if (!sps.frameMbsOnlyFlag || sps.fieldPicFlag) {
            throw new IllegalStateException("interlace");
        }
        if (pps.constrainedIntraPredFlag) {
            throw new IllegalStateException("constrained intra prediction");
        }
        if (sps.qpprimeYZeroTransformBypassFlag) {
            throw new IllegalStateException("transform bypass");
        }
        // 66, 77 and 100 are the baseline, main and high profiles.
        if (sps.profileIdc != 66 && sps.profileIdc != 77 && sps.profileIdc != 100) {
            throw new IllegalStateException(sps.profileIdc + " profile");
        }
    }

    /**
     * Reads the colour matrix and range off every SPS in the picture that carries VUI, passing
     * the coded height along for {@link ColorMatrix#of} to pick its default by.
     */
    private void scanForSps(byte[] annexB) {
        ByteBuffer data = ByteBuffer.wrap(annexB);
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(data)) != null) {
            // get() consumes the header byte, whose low five bits are the NAL type.
            int type = nal.get() & 0x1F;
            if (type != NAL_TYPE_SPS) continue;

            // The SPS past its header byte.
            byte[] nalUnitData = new byte[nal.remaining()];
            ByteBuffer dup = nal.duplicate();
            dup.get(nalUnitData);

            SeqParameterSet sps = H264Utils.readSPS(ByteBuffer.wrap(nalUnitData));

            // When fields are allowed a map unit covers two macroblock rows: 34 map units give 544
            // rows, doubled to 1088.
            int height = (sps.picHeightInMapUnitsMinus1 + 1) << 4;
            if (!sps.frameMbsOnlyFlag)
                height <<= 1;

            // An SPS without VUI leaves the previous matrix and range in place. With several SPS,
            // the last with VUI wins.
            if (sps.vuiParams != null) {
                fullRange = sps.vuiParams.videoFullRangeFlag;
                matrix = ColorMatrix.of(sps.vuiParams.matrixCoefficients,
                        sps.vuiParams.colourDescriptionPresentFlag, height);
            }
        }
    }

}
