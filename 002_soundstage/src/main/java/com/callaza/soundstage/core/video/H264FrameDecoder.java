/*
 * Decodes H.264 Annex B access units with the JCodec decoder and turns the results into RGBA. Each
 * decode call first scans the payload for SPS units, which grow the reused output buffer and
 * update the colour matrix and range. It then decodes into that buffer. The returned Picture
 * carries those colour settings and converts to RGBA on demand using fixed-point maths scaled by
 * 256.
 */
package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;

/**
 * Decodes H.264 access units to planar frames that can be converted to RGBA.
 */
public final class H264FrameDecoder {
  private final H264Decoder decoder = new H264Decoder();
  /**
   * Output planes reused by every decode call; they start at 16x16 and grow to the largest SPS
   * size seen, never shrinking.
   */
  private org.jcodec.common.model.Picture buffer = org.jcodec.common.model.Picture.create(16, 16, ColorSpace.YUV420J);
  /**
   * BT.601 at limited range until an SPS with VUI says otherwise.
   */
  private ColorMatrix matrix = ColorMatrix.BT601;
  private boolean fullRange;

  public record Picture(int width, int height, ColorMatrix matrix, boolean fullRange,
      org.jcodec.common.model.Picture planes) {
    public void toRgba(final ByteBuffer out) {
      final ColorMatrix.Coefficients c = matrix.coefficients(fullRange);
      final byte[] luma = planes.getPlaneData(0);
      final byte[] cb = planes.getPlaneData(1);
      final byte[] cr = planes.getPlaneData(2);
      final int strideY = planes.getPlaneWidth(0);
      final int strideC = planes.getPlaneWidth(1);
      final int originX = planes.getStartX();
      final int originY = planes.getStartY();
      // A duplicate, so out's own position is not moved. Rows are written back to back from that
      // position, width*4 bytes each.
      final ByteBuffer dst = out.duplicate();
      final byte[] row = new byte[width * 4];
      for (int y = 0; y < height; y++) {
        final int py = originY + y;
        final int yRowBase = py * strideY + originX;
        // Chroma is half size in both directions, so each 2x2 block of luma shares one chroma
        // sample.
        final int cRowBase = (py >> 1) * strideC + (originX >> 1);
        int rowPos = 0;
        for (int x = 0; x < width; x++) {
          // The planes hold signed samples; adding 128 brings each one back to 0..255.
          final int yv = luma[yRowBase + x] + 128;
          final int cbv = cb[cRowBase + (x >> 1)] + 128;
          final int crv = cr[cRowBase + (x >> 1)] + 128;
          // The coefficients are scaled by 256, and adding 128 before the shift rounds to nearest.
          final int ySample = c.yScale256() * (yv - c.yOffset());
          row[rowPos++] = clampByte((ySample + c.rCr256() * (crv - 128) + 128) >> 8);
          row[rowPos++] =
              clampByte((ySample - c.gCb256() * (cbv - 128) - c.gCr256() * (crv - 128) + 128) >> 8);
          row[rowPos++] = clampByte((ySample + c.bCb256() * (cbv - 128) + 128) >> 8);
          // Alpha is always opaque.
          row[rowPos++] = (byte) 0xFF;
        }
        dst.put(row, 0, row.length);
      }
    }

    private static byte clampByte(final int v) {
      return (byte) (v < 0 ? 0 : Math.min(v, 255));
    }
  }

  /**
   * @param annexB one codec frame; decoder parameter sets may arrive in earlier calls or in this payload
   * @return a planar frame, or {@code null} when no frame could be decoded
   */
  public Picture decode(final byte[] annexB) {
    try {
      scanForSps(annexB);
      // Frames are decoded into the reused buffer's planes.
      final Frame frame = decoder.decodeFrame(ByteBuffer.wrap(annexB), buffer.getData());
      if (frame == null)
        return null;
      return new Picture(frame.getCroppedWidth(), frame.getCroppedHeight(), matrix, fullRange, frame);
    } catch (final RuntimeException e) {
      return null;
    }
  }

  private void scanForSps(final byte[] annexB) {
    final ByteBuffer data = ByteBuffer.wrap(annexB);
    ByteBuffer nal;
    while ((nal = H264Utils.nextNALUnit(data)) != null) {
      final int type = nal.get() & 0x1F;
      if (type != 7)
        continue;
      final SeqParameterSet sps = H264Utils.readSPS(nal);
      final int width = (sps.picWidthInMbsMinus1 + 1) * 16;
      // Height doubles when frames may be coded as field pairs.
      final int height = (sps.picHeightInMapUnitsMinus1 + 1) * 16 * (sps.frameMbsOnlyFlag ? 1 : 2);
      ensureBuffer(width, height);
      if (sps.vuiParams != null) {
        fullRange = sps.vuiParams.videoFullRangeFlag;
        matrix = ColorMatrix.of(
            sps.vuiParams.matrixCoefficients,
            sps.vuiParams.colourDescriptionPresentFlag,
            height);
      }
    }
  }

  private void ensureBuffer(final int width, final int height) {
    if (width > buffer.getWidth() || height > buffer.getHeight())
      buffer = org.jcodec.common.model.Picture.create(width, height, ColorSpace.YUV420J);
  }

  private static final int NAL_TYPE_SPS = 7;
}
