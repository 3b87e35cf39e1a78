package com.callaza.soundstage.core.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** H.264 made by ffmpeg, decoded here and compared with what went in. */
class H264FrameDecoderTest {

    /** Not a multiple of 16 either way, so the pictures are cropped. */
    private static final int WIDTH = 168;
    private static final int HEIGHT = 100;

    @Test
    void decodesEveryPictureToTheSamplesFfmpegDecodes(@TempDir Path dir) throws Exception {
        DecodeWorkers workers = DecodeWorkers.pool("decode-test", 3, thread -> { });
        // Several slices per picture, so slices decode in parallel, with and without the
        // deblocking filter; B-frames, so pictures decode out of presentation order.
        for (String x264 : new String[] {"slices=4", "slices=4:no-deblock=1"}) {
            Path ts = Media.ffmpeg(dir.resolve("a.ts"), "-f", "lavfi",
                    "-i", "testsrc2=size=" + WIDTH + "x" + HEIGHT + ":rate=25,noise=alls=12:allf=t",
                    "-frames:v", "12", "-c:v", "libx264", "-profile:v", "high", "-bf", "2", "-x264-params", x264,
                    "-pix_fmt", "yuv420p");
            Path yuv = Media.ffmpeg(dir.resolve("a.yuv"), "-i", ts.toString(), "-f", "rawvideo", "-pix_fmt", "yuv420p");
            byte[] expected = Files.readAllBytes(yuv);

            H264FrameDecoder decoder = new H264FrameDecoder(workers);
            Map<Long, byte[]> decoded = new TreeMap<>();
            for (VideoAccessUnit unit : Media.demux(Files.readAllBytes(ts)).pictures()) {
                H264FrameDecoder.Picture picture = decoder.decode(unit.annexB());
                assertNotNull(picture, x264 + ": picture at " + unit.pts90k());
                decoded.put(unit.pts90k(), yuv420(picture));
            }

            int size = WIDTH * HEIGHT * 3 / 2;
            assertEquals(expected.length / size, decoded.size(), x264);
            int index = 0;
            for (byte[] picture : decoded.values()) {
                assertArrayEquals(Arrays.copyOfRange(expected, index * size, (index + 1) * size), picture,
                        x264 + ": picture " + index);
                index++;
            }
        }
    }

    @Test
    void picturesComeOutInTheColoursThatWentIn(@TempDir Path dir) throws Exception {
        int[] source = {200, 60, 30};
        // The matrix and range converted with, the size, and the matrix the stream names. A named
        // matrix wins over the size; the last names none, so its HD height stands for BT.709.
        String[][] cases = {
                {"bt709", "tv", "64x64", "bt709"},
                {"bt601", "tv", "1280x720", "smpte170m"},
                {"bt709", "pc", "64x64", "bt709"},
                {"bt709", "tv", "1280x720", null}};
        for (String[] c : cases) {
            List<String> arguments = new ArrayList<>(List.of("-f", "lavfi", "-i", "color=c=0xC83C1E:size=" + c[2] + ":rate=25",
                    "-frames:v", "3", "-vf", "format=rgb24,scale=out_color_matrix=" + c[0] + ":out_range=" + c[1] + ",format=yuv420p",
                    "-color_range", c[1], "-c:v", "libx264"));
            if (c[3] != null) {
                arguments.addAll(List.of("-colorspace", c[3]));
            }
            Path ts = Media.ffmpeg(dir.resolve("c.ts"), arguments.toArray(String[]::new));

            H264FrameDecoder.Picture picture = new H264FrameDecoder()
                    .decode(Media.demux(Files.readAllBytes(ts)).pictures().get(0).annexB());
            ByteBuffer rgba = ByteBuffer.allocate(picture.width() * picture.height() * 4);
            picture.toRgba(rgba);

            int centre = (picture.height() / 2 * picture.width() + picture.width() / 2) * 4;
            for (int channel = 0; channel < 3; channel++) {
                int got = rgba.get(centre + channel) & 0xFF;
                // Rounding to 8 bits twice leaves a couple of steps; the wrong matrix or range
                // is off by ten or more.
                assertEquals(source[channel], got, 4, Arrays.toString(c) + ": channel " + channel);
            }
            assertEquals(0xFF, rgba.get(centre + 3) & 0xFF, "opaque");
        }
    }

    /** The cropped picture as planar 8-bit 4:2:0, the layout ffmpeg writes. */
    private static byte[] yuv420(H264FrameDecoder.Picture picture) {
        byte[] out = new byte[picture.width() * picture.height() * 3 / 2];
        org.jcodec.common.model.Picture planes = picture.planes();
        int at = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            byte[] data = planes.getPlaneData(plane);
            int stride = planes.getPlaneWidth(plane);
            for (int y = 0; y < picture.height() >> shift; y++) {
                for (int x = 0; x < picture.width() >> shift; x++) {
                    // JCodec keeps samples 128 below their value.
                    out[at++] = (byte) (data[((planes.getStartY() >> shift) + y) * stride + (planes.getStartX() >> shift) + x] + 128);
                }
            }
        }
        return out;
    }
}
