package com.callaza.soundstage.core.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test media made at test time by the ffmpeg on the PATH, and what ffprobe and {@link TsDemuxer}
 * see in it. A test that needs ffmpeg is skipped where it is not installed.
 */
final class Media {

    private Media() {
    }

    /** Writes {@code file} with ffmpeg from these arguments. */
    static Path ffmpeg(Path file, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        command.addAll(List.of(arguments));
        command.add(file.toString());
        run(command);
        return file;
    }

    /** ffprobe's packets of the first video ("v") or audio ("a") stream, as "seconds,K" for a keyframe, else "seconds,". */
    static List<String> packets(Path file, String stream) throws Exception {
        // A transport stream's packets carry extra side-data fields and blank lines.
        return run(List.of("ffprobe", "-v", "error", "-select_streams", stream + ":0",
                "-show_entries", "packet=pts_time,flags", "-of", "csv=p=0", file.toString()))
                .stream().filter(line -> !line.isBlank())
                .map(line -> line.split(",")[0] + "," + (line.split(",")[1].contains("K") ? "K" : "")).toList();
    }

    /** The MD5 of every picture ffmpeg decodes from the file's first video stream. */
    static String pictureDigest(Path file) throws Exception {
        return run(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-i", file.toString(),
                "-map", "0:v:0", "-fps_mode", "passthrough", "-f", "md5", "-")).get(0);
    }

    /** The pictures and the count of ADTS sound frames {@link TsDemuxer} finds, in stream order. */
    static Demuxed demux(byte[] ts) {
        List<VideoAccessUnit> pictures = new ArrayList<>();
        int[] soundFrames = {0};
        TsDemuxer demuxer = new TsDemuxer(new TsDemuxer.Listener() {
            @Override
            public void onVideo(VideoAccessUnit unit) {
                pictures.add(unit);
            }

            @Override
            public void onAudio(long pts90k, int adtsFrameCount) {
                soundFrames[0] += adtsFrameCount;
            }
        });
        // Fed in uneven pieces, as a network delivers it.
        for (int at = 0; at < ts.length; at += 1000) {
            demuxer.accept(ts, at, Math.min(1000, ts.length - at));
        }
        demuxer.flush();
        return new Demuxed(pictures, soundFrames[0]);
    }

    record Demuxed(List<VideoAccessUnit> pictures, int soundFrames) {
    }

    private static List<String> run(List<String> command) throws Exception {
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException notInstalled) {
            assumeTrue(false, command.get(0) + " is not installed");
            throw notInstalled;
        }
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), () -> String.join(" ", command) + ": " + errors);
        return Stream.of(out.split("\n")).toList();
    }
}
