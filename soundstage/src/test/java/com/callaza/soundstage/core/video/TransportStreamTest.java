package com.callaza.soundstage.core.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fragmented MP4 into MPEG-TS, and MPEG-TS into pictures and sound, checked against ffprobe. */
class TransportStreamTest {

    /** Two seconds of H.264 with B-frames and a keyframe every ten pictures, and AAC. */
    private static final String[] SOURCE = {
            "-f", "lavfi", "-i", "testsrc2=size=160x96:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
            "-t", "2", "-c:v", "libx264", "-g", "10", "-bf", "2", "-c:a", "aac"};

    @Test
    void demuxerHandsOnEveryPictureWithItsTimeAndEverySoundFrame(@TempDir Path dir) throws Exception {
        Path ts = Media.ffmpeg(dir.resolve("a.ts"), SOURCE);

        Media.Demuxed demuxed = Media.demux(Files.readAllBytes(ts));

        assertEquals(Media.packets(ts, "v"), asPackets(demuxed.pictures()));
        assertEquals(Media.packets(ts, "a").size(), demuxed.soundFrames());
    }

    @Test
    void fragmentedMp4BecomesATransportStreamOfTheSamePacketsAtTheSameTimes(@TempDir Path dir) throws Exception {
        Path mp4 = Media.ffmpeg(dir.resolve("a.mp4"), concat(SOURCE,
                "-movflags", "+frag_keyframe+empty_moov+default_base_moof"));
        byte[] bytes = Files.readAllBytes(mp4);

        Path ts = dir.resolve("a.ts");
        try (InputStream converted = new Fmp4ToTs().convert(Fmp4Init.parse(bytes), new ByteArrayInputStream(bytes))) {
            Files.copy(converted, ts);
        }

        // ffprobe reads the result as it reads the source: every picture with its time and
        // keyframe flag, in decode order, and every sound frame; and ffmpeg decodes the same
        // pictures from both.
        assertEquals(Media.packets(mp4, "v"), Media.packets(ts, "v"));
        assertEquals(Media.packets(mp4, "a").size(), Media.packets(ts, "a").size());
        assertEquals(Media.pictureDigest(mp4), Media.pictureDigest(ts));
    }

    /** The pictures as {@link Media#packets} lists them. */
    private static List<String> asPackets(List<VideoAccessUnit> pictures) {
        return pictures.stream()
                .map(unit -> String.format(Locale.ROOT, "%.6f,%s", unit.pts90k() / 90000.0, unit.keyframe() ? "K" : ""))
                .toList();
    }

    private static String[] concat(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
