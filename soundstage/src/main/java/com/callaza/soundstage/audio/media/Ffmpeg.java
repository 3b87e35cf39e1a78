/*
 * Runs external ffmpeg and ffprobe processes for media playback. It resolves which executable to
 * use, caches whether it runs and which tone-mapping filters it lacks, probes files with ffprobe,
 * extracts subtitles in stages, and starts transcodes wrapped in Transcode. Every started process
 * has its stdin closed, its output pipes drained by daemon threads so the child does not stall on
 * a full pipe, and is torn down through stop. The two caches are keyed by the ffmpeg path, so
 * changing that path triggers a fresh check, and forget clears both.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.CueParser;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.StillImage;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.YoutubeStreams;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Ffmpeg {

    private Ffmpeg() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Limit in seconds for the -version check and for the filter listing.
     */
    private static final long VERSION_TIMEOUT_SECONDS = 5;

    private static final long PROBE_TIMEOUT_SECONDS = 10;

    /**
     * Grace period in milliseconds used both for joining reader threads and for each wait in stop.
     */
    private static final long EXIT_WAIT_MILLIS = 500;

    private static final long FINISH_WAIT_MILLIS = 2_000;

    /**
     * 1 MiB (1,048,576 bytes) cap on the collected ffprobe JSON and filter listing.
     */
    private static final int PROBE_OUTPUT_LIMIT = 1 << 20;

    private static final int LOGGED_ERROR_LINES = 20;

    /**
     * Remembers the path that was tested, so a different path from path() forces a new check.
     */
    private record Availability(String ffmpeg, boolean runs) {
    }

    private static volatile Availability availability;

    /**
     * The ffmpeg path for which the missing-ffprobe warning was last logged, so the warning
     * appears once per path.
     */
    private static volatile String ffprobeReportedMissing;

    static final String DEFAULT_PATH = "ffmpeg";

    /**
     * A blank or missing setting means "ffmpeg". Only that default name is replaced by a
     * downloaded copy when FfmpegDownload has one, so a configured full path is always used as
     * given.
     */
    static String path() {
        String configured = SoundstageConfig.ffmpegPath();
        String chosen = configured == null || configured.isBlank()
                ? DEFAULT_PATH : configured.strip();
        if (chosen.equals(DEFAULT_PATH)) {
            String downloaded = FfmpegDownload.ffmpeg();
            if (downloaded != null) {
                return downloaded;
            }
        }
        return chosen;
    }

    /**
     * Double-checked caching: a fast read of the volatile field, then a re-check under the class
     * lock, so only one thread runs the check and logs its result for a given path.
     */
    static boolean available() throws InterruptedException {
        FfmpegDownload.requestIfWanted();
        String ffmpeg = path();
        Availability known = availability;
        if (known != null && known.ffmpeg().equals(ffmpeg)) {
            return known.runs();
        }
        synchronized (Ffmpeg.class) {
            known = availability;
            if (known != null && known.ffmpeg().equals(ffmpeg)) {
                return known.runs();
            }
            boolean runs = runs(ffmpeg);
            availability = new Availability(ffmpeg, runs);
            if (runs) {
                LOGGER.info("Soundstage: media files and YouTube videos play through ffmpeg ({}),"
                        + " with pictures for screens.", ffmpeg);
            } else {
                LOGGER.info("Soundstage: ffmpeg ({}) could not be run, so media files and"
                        + " YouTube videos will play with sound only. {}", ffmpeg,
                        FfmpegDownload.hint());
            }
            return runs;
        }
    }

    static void forget() {
        availability = null;
        toneMapping = null;
    }

    private record ToneMapping(String ffmpeg, List<String> missing) {
    }

    private static volatile ToneMapping toneMapping;

    private static final Object TONE_MAPPING_LOCK = new Object();

    /**
     * Cached per ffmpeg path like availability. A null result means the listing could not be
     * obtained, and that null is not cached, so the next call tries again.
     */
    static List<String> missingToneMapFilters() throws InterruptedException {
        String ffmpeg = path();
        ToneMapping known = toneMapping;
        if (known != null && known.ffmpeg().equals(ffmpeg)) {
            return known.missing();
        }
        synchronized (TONE_MAPPING_LOCK) {
            known = toneMapping;
            if (known != null && known.ffmpeg().equals(ffmpeg)) {
                return known.missing();
            }
            String listing = listFilters(ffmpeg);
            if (listing == null) {
                return null;
            }
            List<String> missing = FfmpegCommand.missingToneMapFilters(listing);
            toneMapping = new ToneMapping(ffmpeg, missing);
            return missing;
        }
    }

    /**
     * 4 MiB cap on the WebVTT text read from subtitle extraction.
     */
    private static final int SUBTITLE_OUTPUT_LIMIT = 4 * 1024 * 1024;

    private static final long SUBTITLE_TIMEOUT_SECONDS = 600;

    /**
     * One second between partial cue publications while extraction is still running.
     */
    private static final long SUBTITLE_PUBLISH_NANOS = 1_000_000_000L;

    /**
     * Returns ffmpeg's filter list, or null if the process can't start, runs longer than 5 s or
     * exits non-zero; stderr is discarded.
     */
    private static String listFilters(String ffmpeg) throws InterruptedException {
        Process process;
        try {
            process = new ProcessBuilder(FfmpegCommand.filters(ffmpeg))
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            return null;
        }
        try {
            closeQuietly(process.getOutputStream());
            ByteArrayOutputStream listing = new ByteArrayOutputStream();
            Thread out = daemon("Soundstage-ffmpeg-filters", () -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        // Beyond the cap, reading continues but writing stops, so the pipe keeps
                        // draining; the check happens before each buffer, so up to 8191 bytes past
                        // 1 MiB can be kept.
                        if (listing.size() < PROBE_OUTPUT_LIMIT) {
                            listing.write(buffer, 0, n);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            out.start();
            if (!process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    || process.exitValue() != 0) {
                return null;
            }
            // Gives the reader up to 500 ms to take the last bytes once the process has exited.
            out.join(EXIT_WAIT_MILLIS);
            return listing.toString(StandardCharsets.UTF_8);
        } finally {
            stop(process);
        }
    }

    /**
     * True only if the process starts, exits within 5 s and returns 0; both outputs are discarded.
     */
    static boolean runs(String ffmpeg) throws InterruptedException {
        Process process;
        try {
            process = new ProcessBuilder(FfmpegCommand.version(ffmpeg))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            return false;
        }
        try {
            closeQuietly(process.getOutputStream());
            return process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    && process.exitValue() == 0;
        } finally {
            stop(process);
        }
    }

    static MediaProbe probe(Path file, String name) throws InterruptedException {
        String input = FfmpegCommand.input(file);
        return probe(ffprobe -> MediaProbe.command(ffprobe, input), name);
    }

    /**
     * Candidates that fail to start are skipped. The first one that starts decides the result, so
     * its timeout or read error is thrown rather than falling through to the next candidate.
     */
    static MediaProbe probe(Function<String, List<String>> command, String name)
            throws InterruptedException {
        String ffmpeg = path();
        for (String ffprobe : FfmpegCommand.ffprobeCandidates(ffmpeg)) {
            Process process;
            try {
                process = new ProcessBuilder(command.apply(ffprobe)).start();
            } catch (IOException e) {
                continue;
            }
            try {
                return readProbe(process, ffprobe, name);
            } finally {
                stop(process);
            }
        }
        if (!ffmpeg.equals(ffprobeReportedMissing)) {
            ffprobeReportedMissing = ffmpeg;
            LOGGER.warn("Soundstage: ffprobe was not found beside {} or on the PATH, so media"
                    + " files play with sound only.", ffmpeg);
        }
        return null;
    }

    /**
     * Reads stdout and stderr on separate daemon threads so neither pipe can fill and block
     * ffprobe. Stderr keeps at most 20 lines, joined with " | " for the log.
     */
    private static MediaProbe readProbe(Process process, String ffprobe, String name)
            throws InterruptedException {
        closeQuietly(process.getOutputStream());
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        List<String> errors = new ArrayList<>();
        Thread out = daemon("Soundstage-ffprobe-stdout", () -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    if (json.size() < PROBE_OUTPUT_LIMIT) {
                        json.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        Thread err = daemon("Soundstage-ffprobe-stderr", () ->
                readLines(process.getErrorStream(), line -> {
                    synchronized (errors) {
                        if (errors.size() < LOGGED_ERROR_LINES) {
                            errors.add(line);
                        }
                    }
                }));
        out.start();
        err.start();
        // The caller's finally stops the process after this throw.
        if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            LOGGER.warn("Soundstage: {} took longer than {}s to read media file {};"
                    + " giving up on it.", ffprobe, PROBE_TIMEOUT_SECONDS, name);
            throw new FriendlyException("Reading that media file took too long.",
                    FriendlyException.Severity.COMMON, null);
        }
        out.join(EXIT_WAIT_MILLIS);
        err.join(EXIT_WAIT_MILLIS);
        String said;
        synchronized (errors) {
            said = String.join(" | ", errors);
        }
        if (process.exitValue() != 0) {
            LOGGER.warn("Soundstage: {} could not read media file {} (exit {}): {}",
                    ffprobe, name, process.exitValue(), said);
            throw new FriendlyException("That media file can't be read.",
                    FriendlyException.Severity.COMMON, null);
        }
        try {
            return MediaProbe.parse(json.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.warn("Soundstage: {} gave an answer about media file {} that could not be"
                    + " read: {}", ffprobe, name, e.toString());
            throw new FriendlyException("That media file can't be read.",
                    FriendlyException.Severity.COMMON, e);
        }
    }

    /**
     * An IOException from starting the process goes to the caller; once it has started, adopt owns
     * the process.
     */
    static Transcode transcode(Path file, String name, long startMillis, PictureSize.Copy picture,
                               MediaProbe probe, boolean toneMap) throws IOException {
        List<String> command = FfmpegCommand.transcode(path(), FfmpegCommand.input(file),
                startMillis, picture, probe, toneMap);
        return adopt(new ProcessBuilder(command).start(), name);
    }

    static Transcode still(Path file, String name, StillImage.Type type, PictureSize.Copy picture)
            throws IOException {
        List<String> command = FfmpegCommand.still(path(), FfmpegCommand.input(file), type, picture);
        return adopt(new ProcessBuilder(command).start(), name);
    }

    static Transcode silence(String name, long startMillis, long durationMillis)
            throws IOException {
        List<String> command = FfmpegCommand.silence(path(), startMillis, durationMillis);
        return adopt(new ProcessBuilder(command).start(), name);
    }

    static Transcode transcode(YoutubeStreams.Streams streams, String name, long startMillis,
                               PictureSize.Copy picture) throws IOException {
        List<String> command =
                FfmpegCommand.transcodeUrls(path(), streams, startMillis, picture);
        return adopt(new ProcessBuilder(command).start(), name);
    }

    static Transcode transcodeSound(YoutubeStreams.Streams streams, String name, long startMillis)
            throws IOException {
        List<String> command =
                FfmpegCommand.transcodeSoundUrl(path(), streams, startMillis);
        return adopt(new ProcessBuilder(command).start(), name);
    }

    /**
     * Returns the bare Process with no stderr reader or stdin handling, so the caller must drain
     * and stop it.
     */
    static Process liveReencode(PictureSize.Copy picture) throws IOException {
        return new ProcessBuilder(FfmpegCommand.liveReencode(path(), picture)).start();
    }

    /**
     * Runs on the caller's thread, polling every 250 ms. The wanted check comes before the start
     * and after every poll, so a false answer returns at once and the finally stops ffmpeg. The
     * consumer receives growing cue lists at most once a second and a final one at the end.
     */
    static void subtitles(Path file, String name, MediaProbe.Subtitle track,
                          BooleanSupplier wanted,
                          Consumer<CueTrack> publish) {
        if (!wanted.getAsBoolean()) {
            return;
        }
        String ffmpeg = path();
        List<String> command = FfmpegCommand.subtitles(ffmpeg, FfmpegCommand.input(file), track.index());
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            LOGGER.info("Soundstage: could not start ffmpeg to extract subtitles for {}: {}", name, e.toString());
            return;
        }
        try {
            closeQuietly(process.getOutputStream());
            ByteArrayOutputStream vtt = new ByteArrayOutputStream();
            // A one-element array so the reader thread can report hitting the 4 MiB cap.
            boolean[] overLimit = new boolean[1];
            List<String> errors = new ArrayList<>();
            Thread out = daemon("Soundstage-Subtitles-stdout", () -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        synchronized (vtt) {
                            // A buffer that would take the text past 4 MiB is dropped and reading
                            // ends, so the kept text never exceeds the cap.
                            if (vtt.size() + n > SUBTITLE_OUTPUT_LIMIT) {
                                overLimit[0] = true;
                                break;
                            }
                            vtt.write(buffer, 0, n);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            Thread err = daemon("Soundstage-Subtitles-stderr", () ->
                    readLines(process.getErrorStream(), line -> {
                        synchronized (errors) {
                            if (errors.size() < LOGGED_ERROR_LINES) {
                                errors.add(line);
                            }
                        }
                    }));
            out.start();
            err.start();
            long started = System.nanoTime();
            long published = started;
            int handedOn = 0;
            boolean finished;
            while (true) {
                finished = process.waitFor(250, TimeUnit.MILLISECONDS);
                if (!wanted.getAsBoolean()) {
                    return;
                }
                long now = System.nanoTime();
                // Stops on exit, on the size cap, or after 600 s, whichever comes first.
                if (finished || overLimit[0]
                        || now - started > TimeUnit.SECONDS.toNanos(SUBTITLE_TIMEOUT_SECONDS)) {
                    break;
                }
                if (now - published >= SUBTITLE_PUBLISH_NANOS) {
                    published = now;
                    handedOn = publishCues(vtt, false, handedOn, publish);
                }
            }
            // The readers are joined only after a normal exit; on timeout or overflow the
            // finally's stop closes their streams.
            if (finished) {
                out.join(EXIT_WAIT_MILLIS);
                err.join(EXIT_WAIT_MILLIS);
            }
            // Only a clean exit under the cap counts as complete, and only then is the trailing
            // cue block without a blank line after it parsed.
            boolean complete = finished && !overLimit[0] && process.exitValue() == 0;
            handedOn = publishCues(vtt, complete, handedOn, publish);
            if (complete) {
                LOGGER.info("Soundstage: read {} subtitle cues from {} in {} s.",
                        handedOn, name, TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started));
            }
            if (!finished || overLimit[0]) {
                LOGGER.info("Soundstage: stopped extracting subtitles for {} after {} cues ({}).",
                        name, handedOn, overLimit[0] ? "output too large" : "took too long");
                return;
            }
            if (process.exitValue() != 0) {
                String said;
                synchronized (errors) {
                    said = String.join(" | ", errors);
                }
                LOGGER.info("Soundstage: ffmpeg could not extract all the subtitles for {}"
                        + " (exit {}, {} cues kept): {}", name, process.exitValue(), handedOn, said);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stop(process);
        }
    }

    /**
     * Returns how many cues have been handed on so far. A new CueTrack holding every cue parsed so
     * far is published only when there are more than handedOn; for example, handedOn 3 with 5
     * parsed cues publishes all 5 and returns 5.
     */
    static int publishCues(ByteArrayOutputStream vtt, boolean complete, int handedOn,
                           Consumer<CueTrack> publish) {
        String text;
        synchronized (vtt) {
            text = vtt.toString(StandardCharsets.UTF_8);
        }
        if (!complete) {
            // While ffmpeg is still writing, only parse up to the last finished cue block.
            int end = text.lastIndexOf("\n\n");
            // No blank line yet means no finished block, so the count stays unchanged.
            if (end < 0) {
                return handedOn;
            }
            text = text.substring(0, end + 2);
        }
        List<SubtitleCue> cues = CueParser.parseWebVtt(text);
        if (cues.size() <= handedOn) {
            return handedOn;
        }
        publish.accept(new CueTrack(cues));
        return cues.size();
    }

    /**
     * If building the wrapper or starting its stderr thread throws, the process is stopped before
     * the exception propagates, so the caller never holds a half-set-up process.
     */
    static Transcode adopt(Process process, String name) {
        try {
            Transcode transcode = new Transcode(process, name);
            closeQuietly(process.getOutputStream());
            transcode.errors.start();
            return transcode;
        } catch (RuntimeException | Error e) {
            stop(process);
            throw e;
        }
    }

    /**
     * Wraps a running ffmpeg whose stdout the caller reads through output(), while a daemon thread
     * logs its stderr.
     */
    static final class Transcode {

        private final Process process;
        private final String name;
        private final Thread errors;

        /**
         * Set by abandon and close; after that, stderr lines are logged at debug level and not
         * counted.
         */
        private volatile boolean abandoned;
        /**
         * Set by the stderr thread when a line reports a refused certificate.
         */
        private volatile boolean certificateRefused;

        private Transcode(Process process, String name) {
            this.process = process;
            this.name = name;
            this.errors = daemon("Soundstage-ffmpeg-stderr", this::logErrors);
        }

        InputStream output() {
            return process.getInputStream();
        }

        long pid() {
            return process.pid();
        }

        /**
         * Only asks the process to end and does not wait; close also closes the pipes and
         * escalates to a forced kill.
         */
        void abandon() {
            abandoned = true;
            process.destroy();
        }

        boolean isAbandoned() {
            return abandoned;
        }

        boolean certificateRefused() {
            return certificateRefused;
        }

        /**
         * Returns -1 if ffmpeg has not exited within 2 s. Otherwise it gives the stderr thread up
         * to 500 ms to finish, so certificateRefused and the logs cover the whole output before
         * the exit code is used.
         */
        int awaitExit() throws InterruptedException {
            if (!process.waitFor(FINISH_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                return -1;
            }
            errors.join(EXIT_WAIT_MILLIS);
            return process.exitValue();
        }

        void close() {
            abandoned = true;
            stop(process);
        }

        /**
         * Each line is checked for certificate refusal before URLs are stripped, and the stripped
         * form is what gets logged. The counter is an array so the lambda can change it.
         */
        private void logErrors() {
            int[] seen = {0};
            readLines(process.getErrorStream(), raw -> {
                if (FfmpegCommand.saysCertificateRefused(raw)) {
                    certificateRefused = true;
                }
                String line = FfmpegCommand.withoutUrls(raw);
                if (abandoned) {
                    LOGGER.debug("Soundstage: ffmpeg, stopped, playing {}: {}", name, line);
                } else if (seen[0]++ < LOGGED_ERROR_LINES) {
                    LOGGER.warn("Soundstage: ffmpeg playing {}: {}", name, line);
                }
            });
            if (seen[0] > LOGGED_ERROR_LINES) {
                LOGGER.warn("Soundstage: ffmpeg playing {}: {} more error lines not shown.",
                        name, seen[0] - LOGGED_ERROR_LINES);
            }
        }
    }

    /**
     * Closes stdout and stderr first so blocked reader threads see end of stream, then asks ffmpeg
     * to exit. If it has not exited after 500 ms it is killed forcibly and given another 500 ms.
     */
    static void stop(Process process) {
        closeQuietly(process.getInputStream());
        closeQuietly(process.getErrorStream());
        process.destroy();
        // Clears the interrupt flag so waitFor does not throw at once, and restores it afterwards.
        boolean interrupted = Thread.interrupted();
        try {
            if (!process.waitFor(EXIT_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                process.waitFor(EXIT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            interrupted = true;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A daemon thread does not keep the JVM running if a child process hangs; it is returned
     * unstarted.
     */
    static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Blank lines are skipped and the rest stripped. An IOException, such as the one caused when
     * stop closes the stream, ends reading silently.
     */
    static void readLines(InputStream stream, Consumer<String> sink) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    sink.accept(line.strip());
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
