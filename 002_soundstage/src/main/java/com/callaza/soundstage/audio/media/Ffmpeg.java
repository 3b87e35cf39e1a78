package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.CueParser;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.MediaProbe;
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

/**
 * ffmpeg helpers: finding it, reading media files with ffprobe, extracting subtitles, and starting
 * the transcodes of media files and YouTube streams.
 */
final class Ffmpeg {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    private static final long VERSION_TIMEOUT_SECONDS = 5;
    private static final long PROBE_TIMEOUT_SECONDS = 10;
    /**
     * Also bounds each join on a reader thread and each wait in stop().
     */
    private static final long EXIT_WAIT_MILLIS = 500;
    /**
     * Caps both ffprobe's JSON answer and ffmpeg's filter listing at 1 MiB.
     */
    private static final int PROBE_OUTPUT_LIMIT = 1024 * 1024;
    private static final int LOGGED_ERROR_LINES = 20;
    static final String DEFAULT_PATH = "ffmpeg";
    /**
     * Pairs the answer with the ffmpeg path it was got for, so a changed path misses the cache.
     */
    private record Availability(String ffmpeg, boolean runs) {}

    private Ffmpeg() {}

    // ---- Finding ffmpeg ---------------------------------------------------------------------------

    /**
     * The ffmpeg to run: the path set in the config, or plain "ffmpeg" to resolve through the PATH.
     * Never null.
     *
     * With plain "ffmpeg", a copy downloaded according to the downloadFfmpeg option is used instead
     * when there is one. {@link #available()} and {@link #probe} go through here as well, so they all
     * get the same answer.
     */
    static String path() {
        var configured = SoundstageConfig.ffmpegPath();
        // Red control: no ffmpeg exists at this path, so every ffmpeg-dependent path must behave as on
        // a server without one. available() caches its answer per path, so with the flag on it caches
        // the absent answer for the test's ffmpeg as well.
        if (RigStaging.fault("ffmpeg-missing"))
            return "/nonexistent/soundstage-rig-ffmpeg";
        // A null or blank setting means plain "ffmpeg". Only that plain name can be replaced by a
        // downloaded copy, so an explicit ffmpegPath is always used as given.
        var fallback = configured == null || configured.isBlank() ? "ffmpeg" : configured.strip();
        if (fallback.equals("ffmpeg")) {
            var downloaded = FfmpegDownload.ffmpeg();
            if (downloaded != null)
                return downloaded;
        }
        return fallback;
    }

    // Whether ffmpeg could be run, and which ffmpeg the answer belongs to. Running it costs a process,
    // so the answer is kept by the ffmpeg it is about: point ffmpegPath somewhere else, or let the
    // downloader put a copy somewhere new, and it is asked again.
    private static volatile Availability availability;

    /**
     * Whether ffmpeg can be run right now. Starts a download first when downloadFfmpeg asks for one and
     * none has been started for this server directory. Cheap once answered.
     */
    static boolean available() throws InterruptedException {
        // The download check runs at most once per server directory and on its own thread, so this
        // does not wait for it; a downloaded copy is picked up by path() once it is ready.
        FfmpegDownload.requestIfWanted();
        var ffmpeg = path();
        var known = availability;
        if (known != null && known.ffmpeg().equals(ffmpeg))
            return known.runs();
        // Checked again under the lock so that concurrent callers start at most one version run
        // per ffmpeg.
        synchronized (Ffmpeg.class) {
            known = availability;
            if (known != null && known.ffmpeg().equals(ffmpeg))
                return known.runs();
            var runs = runs(ffmpeg);
            availability = new Availability(ffmpeg, runs);
            if (runs)
                LOGGER.info("Soundstage: media files and YouTube videos play through ffmpeg ({}), with pictures for screens.", ffmpeg);
            else
                LOGGER.info("Soundstage: ffmpeg ({}) could not be run, so media files and YouTube videos will play with sound only. {}", ffmpeg, FfmpegDownload.hint());
            return runs;
        }
    }

    /**
     * Forgets the cached answers of {@link #available()} and {@link #missingToneMapFilters()}, so the
     * next question runs ffmpeg again, as after a copy has been downloaded.
     */
    static void forget() {
        // Clearing both makes the next questions run ffmpeg again, even when path() still returns
        // the same string.
        availability = null;
        toneMapping = null;
    }

    /**
     * The tone-mapping filters this ffmpeg does not have, or null when its filters cannot be read out.
     * An answer is kept by the ffmpeg it is about; a null answer is not kept.
     */
    static List<String> missingToneMapFilters() throws InterruptedException {
        var ffmpeg = path();
        var known = toneMapping;
        if (known != null && known.ffmpeg().equals(ffmpeg))
            return known.missing();
        // This lock is separate, so a slow filter listing does not hold up available(), which
        // locks on the class.
        synchronized (TONE_MAPPING_LOCK) {
            known = toneMapping;
            if (known != null && known.ffmpeg().equals(ffmpeg))
                return known.missing();
            // A null listing is not cached, so a failed start or a timeout is tried again on the
            // next call.
            var listing = listFilters(ffmpeg);
            if (listing == null)
                return null;
            var missing = FfmpegCommand.missingToneMapFilters(listing);
            toneMapping = new ToneMapping(ffmpeg, missing);
            return missing;
        }
    }

    /** ffmpeg's filter listing, or null when it cannot be run, fails or takes too long. */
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
            // Closing stdin at once lets the child see end of input rather than wait on it.
            closeQuietly(process.getOutputStream());
            var listing = new ByteArrayOutputStream();

            var out = daemon("Soundstage-ffmpeg-filters", () -> {
                try (var stdout = process.getInputStream()) {
                    var chunk = new byte[8192];
                    int read;
                    // Reading goes on past the cap and drops the extra bytes, so ffmpeg never
                    // stalls on a full pipe. The cap is checked before each write, so one chunk
                    // can overshoot it: at 1,048,575 bytes an 8192-byte read still lands, leaving
                    // 1,056,767.
                    while ((read = stdout.read(chunk)) >= 0)
                        if (listing.size() < PROBE_OUTPUT_LIMIT)
                            listing.write(chunk, 0, read);
                } catch (IOException ignored) {
                }
            });
            out.start();

            // exitValue is only asked after waitFor returned true. On a running process it would
            // throw.
            if (!process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS) || process.exitValue() != 0)
                return null;

            // The process has exited, so the reader should reach end of stream shortly. After 500
            // ms, whatever it has gathered is returned.
            out.join(EXIT_WAIT_MILLIS);
            return listing.toString(StandardCharsets.UTF_8);
        } finally {
            stop(process);
        }
    }

    /** Whether the given ffmpeg can be run at all. */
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
            return process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS) && process.exitValue() == 0;
        } finally {
            stop(process);
        }
    }

    // ---- Reading media files ----------------------------------------------------------------------

    private record ToneMapping(String ffmpeg, List<String> missing) {}

    /** The ffmpeg whose missing ffprobe was last reported, so the warning is logged once per ffmpeg. */
    private static volatile String ffprobeReportedMissing;

    /**
     * What a media file holds, or null when no ffprobe can be run. A file ffprobe cannot read is
     * refused with a {@link FriendlyException}.
     */
    static MediaProbe probe(Path file, String name) throws InterruptedException {
        var input = FfmpegCommand.input(file);
        // The input argument is built once, and the command is rebuilt for each ffprobe candidate.
        return probe(ffprobe -> MediaProbe.command(ffprobe, input), name);
    }

    /**
     * What the given probe command reports about a media file, or null when no ffprobe can be run. The
     * command is built for each ffprobe candidate in turn: the one beside ffmpeg, then the one on the
     * PATH.
     */
    static MediaProbe probe(Function<String, List<String>> command, String name) throws InterruptedException {
        var ffmpeg = path();
        // The first candidate that starts is the one asked; its answer stands, whatever it is.
        var candidates = FfmpegCommand.ffprobeCandidates(ffmpeg);
        // Only a candidate that fails to start is skipped. Once one starts, its result or refusal
        // is returned, and stop() in finally ends it either way.
        for (var ffprobe : candidates) {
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

        // Logged once per ffmpeg path. A different path is reported again.
        if (!ffmpeg.equals(ffprobeReportedMissing)) {
            ffprobeReportedMissing = ffmpeg;
            LOGGER.warn("Soundstage: ffprobe was not found beside {} or on the PATH, so media files play with sound only.", ffmpeg);
        }
        return null;
    }

    /**
     * Reads one ffprobe run's JSON answer. A run that takes too long, fails or answers unreadably is
     * logged with what it printed and refused with a {@link FriendlyException}.
     */
    private static MediaProbe readProbe(Process process, String ffprobe, String name) throws InterruptedException {
        closeQuietly(process.getOutputStream());
        var json = new ByteArrayOutputStream();
        List<String> errors = new ArrayList<>();
        var out = daemon("Soundstage-ffprobe-stdout", () -> {
            try (var stdout = process.getInputStream()) {
                var chunk = new byte[8192];
                int read;
                // As with the filter listing, reading continues past the cap so ffprobe never
                // blocks on stdout. One chunk can take the total up to 8191 bytes beyond it.
                while ((read = stdout.read(chunk)) >= 0)
                    if (json.size() < PROBE_OUTPUT_LIMIT) // a runaway answer cannot use up memory
                        json.write(chunk, 0, read);
            } catch (IOException ignored) {
            }
        });
        // Stderr is drained on its own thread too, because if either pipe filled, ffprobe would
        // stall into the timeout. Only the first 20 lines are kept, under the list's lock, since
        // this thread reads them after exit.
        var err = daemon("Soundstage-ffprobe-stderr", () ->
                readLines(process.getErrorStream(), line -> {
                    synchronized (errors) {
                        if (errors.size() < LOGGED_ERROR_LINES)
                            errors.add(line);
                    }
                }));

        out.start();
        err.start();

        // On a timeout ffprobe is still running, and the caller's stop() ends it.
        if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            LOGGER.warn("Soundstage: {} took longer than {}s to read media file {}; giving up on it.",
                    ffprobe, PROBE_TIMEOUT_SECONDS, name);
            throw new FriendlyException("Reading that media file took too long.", FriendlyException.Severity.COMMON, null);
        }

        out.join(EXIT_WAIT_MILLIS);
        err.join(EXIT_WAIT_MILLIS);
        String said;
        synchronized (errors) {
            said = String.join(" | ", errors);
        }

        if (process.exitValue() != 0) {
            LOGGER.warn("Soundstage: {} could not read media file {} (exit {}): {}", ffprobe, name, process.exitValue(), said);
            throw new FriendlyException("ffmpeg cannot read that media file.", FriendlyException.Severity.COMMON, null);
        }

        try {
            return MediaProbe.parse(json.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.warn("Soundstage: {} gave an answer about media file {} that could not be read: {}", ffprobe, name, e.toString());
            throw new FriendlyException("ffmpeg cannot read that media file.", FriendlyException.Severity.COMMON, e);
        }
    }

    // ---- The transcode ---------------------------------------------------------------------------

    /**
     * Starts ffmpeg transcoding a media file from startMillis, with pictures no higher than maxHeight
     * (see FfmpegCommand).
     */
    static Transcode transcode(Path file, String name, long startMillis, int maxHeight, MediaProbe probe, boolean toneMap) throws IOException {
        var command = FfmpegCommand.transcode(path(), FfmpegCommand.input(file), startMillis, maxHeight, probe, toneMap);
        // A failed start throws IOException here before adopt runs. After that, adopt owns the
        // process.
        return adopt(new ProcessBuilder(command).start(), name);
    }

    /**
     * Starts ffmpeg transcoding the resolved stream URLs of a YouTube video from startMillis.
     */
    static Transcode transcode(YoutubeStreams.Streams streams, String name, long startMillis, int maxHeight) throws IOException {
        var command = FfmpegCommand.transcodeUrls(path(), streams, startMillis, maxHeight);
        return adopt(new ProcessBuilder(command).start(), name);
    }

    /**
     * Extracts a file's subtitle track through ffmpeg as WebVTT and hands the parsed cues to publish as
     * they come in. Runs until ffmpeg finishes, wanted says no, the time limit runs out or the output
     * grows past its limit; output is bounded so a broken track costs a capped amount of memory.
     */
    static void subtitles(Path file, String name, MediaProbe.Subtitle track, BooleanSupplier wanted, Consumer<CueTrack> publish) {
        var ffmpeg = path();
        var command = FfmpegCommand.subtitles(ffmpeg, FfmpegCommand.input(file), track.index());
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            // A failed start is logged, and nothing is published.
            LOGGER.info("Soundstage: could not start ffmpeg to extract subtitles for {}: {}", name, e.toString());
            return;
        }

        try {
            closeQuietly(process.getOutputStream());
            // Filled by a reader thread and published from this one as it grows, so cues show before
            // the whole track has been extracted.
            var vtt = new ByteArrayOutputStream();
            // A one-element array so the reader lambda can raise the flag for this thread to see.
            var overLimit = new boolean[]{false};
            List<String> errors = new ArrayList<>();
            var out = daemon("Soundstage-Subtitles-stdout", () -> {
                try (var stdout = process.getInputStream()) {
                    var chunk = new byte[8192];
                    int read;
                    while ((read = stdout.read(chunk)) >= 0) {
                        synchronized (vtt) {
                            // The check comes before the write, so the buffer never passes 4 MiB.
                            // Once reading stops, nothing drains stdout and ffmpeg stalls on a
                            // full pipe until the loop below sees overLimit and stops it.
                            if (vtt.size() + read > SUBTITLE_OUTPUT_LIMIT) {
                                overLimit[0] = true;
                                break;
                            }
                            vtt.write(chunk, 0, read);
                        }
                    }
                } catch (IOException ignored) {
                    // We stopped it.
                }
            });
            var err = daemon("Soundstage-Subtitles-stderr", () ->
                    readLines(process.getErrorStream(), line -> {
                        synchronized (errors) {
                            if (errors.size() < LOGGED_ERROR_LINES)
                                errors.add(line);
                        }
                    }));
            out.start();
            err.start();

            // Cues read so far go out about once a second while ffmpeg runs, and once more at the end.
            var started = System.nanoTime();
            var published = System.nanoTime();
            int handedOn = 0;
            boolean finished;
            while (true) {
                // Each pass waits at most 250 ms, so wanted is polled about four times a second
                // and publication runs in those steps, roughly every 1 to 1.25 s.
                finished = process.waitFor(250, TimeUnit.MILLISECONDS);
                // Returning here skips the final publication, and the finally block still stops
                // ffmpeg.
                if (!wanted.getAsBoolean())
                    return; // stop() cleans up; nothing more is published
                var now = System.nanoTime();
                // SUBTITLE_TIMEOUT_SECONDS is 600, so extraction stops after ten minutes even
                // while ffmpeg is still producing.
                if (finished || overLimit[0] || now - started > TimeUnit.SECONDS.toNanos(SUBTITLE_TIMEOUT_SECONDS))
                    break;
                if (now - published >= SUBTITLE_PUBLISH_NANOS) {
                    published = now;
                    handedOn = publishCues(vtt, false, handedOn, publish);
                }
            }
            // Joins only after a normal exit. After a timeout or the size cap, the reader may
            // still sit on a pipe that stays open until stop() closes it in finally.
            if (finished) {
                // drain what is already buffered, but never wait on a pipe nothing will close
                out.join(EXIT_WAIT_MILLIS);
                err.join(EXIT_WAIT_MILLIS);
            }
            // Only a complete run parses the text after the last blank line. A timeout, the size
            // cap or a failing exit hold the trailing cue back.
            var complete = finished && !overLimit[0] && process.exitValue() == 0;
            handedOn = publishCues(vtt, complete, handedOn, publish);
            if (complete)
                LOGGER.info("Soundstage: read {} subtitle cues from {} in {} s.", handedOn, name, TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started));

            if (!finished || overLimit[0]) {
                LOGGER.info("Soundstage: stopped extracting subtitles for {} after {} cues ({}).", name,
                        handedOn, overLimit[0] ? "output too large" : "took too long");
            } else if (process.exitValue() != 0) {
                // What was produced before it died is kept: a stream that breaks halfway is not a reason
                // to take back the cues that were already read out of it.
                String said;
                synchronized (errors) {
                    said = String.join(" | ", errors);
                }
                LOGGER.info("Soundstage: ffmpeg could not extract all the subtitles for {} (exit {}, {} cues kept): {}",
                        name, process.exitValue(), handedOn, said);
            }
        } catch (InterruptedException e) {
            // Restores the interrupted flag for the caller, and finally still stops ffmpeg.
            Thread.currentThread().interrupt();
        } finally {
            stop(process);
        }
    }

    /**
     * Publishes whatever the subtitle stream has produced so far. While ffmpeg is still running the last
     * cue may not be finished, so only the text up to the last blank line is parsed until the stream is
     * complete. Publishes only when there are more cues than before, and returns how many have gone out.
     */
    static int publishCues(ByteArrayOutputStream vtt, boolean complete, int handedOn, Consumer<CueTrack> publish) {
        String text;
        synchronized (vtt) {
            text = vtt.toString(StandardCharsets.UTF_8);
        }
        if (!complete) {
            // Only a double LF counts as a blank line here. For "A\n\nB", end is 1 and the text
            // kept is "A\n\n", so the unfinished cue B waits for a later pass.
            var end = text.lastIndexOf("\n\n");
            if (end < 0)
                return handedOn; // nothing complete yet
            text = text.substring(0, end + 2);
        }
        var cues = CueParser.parseWebVtt(text);
        // Each publication carries the whole cue list so far, not only the new cues. A parse that
        // yields no more cues than last time publishes nothing.
        if (cues.size() <= handedOn)
            return handedOn;
        // Rig fault: every cue shows late; added here, where every publication passes through.
        if (RigStaging.fault("subtitle-late"))
            cues = cues.stream().map(cue -> cue.shifted(RIG_SUBTITLE_LATE_MILLIS)).toList();
        publish.accept(new CueTrack(cues));
        return cues.size();
    }

    /**
     * Takes charge of a started pipeline: its error stream starts draining at once, and anything that
     * goes wrong before the caller has it (closing its stdin, anything) cannot leave it running behind.
     */
    static Transcode adopt(Process process, String name) {
        // The constructor only creates the stderr thread. Any RuntimeException or Error before
        // this returns stops the process, so no ffmpeg is left with nobody holding it.
        try {
            var transcode = new Transcode(process, name);
            closeQuietly(process.getOutputStream());
            // Started after stdin is closed. From here stderr is drained for as long as ffmpeg
            // runs.
            transcode.errors.start();
            return transcode;
        } catch (RuntimeException | Error e) {
            stop(process);
            throw e;
        }
    }

    /**
     * The ffmpeg child process, with its error stream logged somewhere it will be read.
     */
    static final class Transcode {
        private final Process process;
        private final String name;
        private final Thread errors;
        /**
         * Both flags cross threads. abandoned is written by the caller and read by the stderr
         * reader, and certificateRefused goes the other way.
         */
        private volatile boolean abandoned;
        private volatile boolean certificateRefused;

        private Transcode(Process process, String name) {
            this.process = process;
            this.name = name;
            errors = daemon("Soundstage-ffmpeg-stderr", this::logErrors);
        }

        /** What ffmpeg writes to its standard output. */
        InputStream output() {
            return process.getInputStream();
        }

        /**
         * Gives this transcode up: marks it abandoned and asks its process to end. What it prints from
         * then on is logged at debug level only.
         */
        void abandon() {
            abandoned = true;
            // With the rig's ffmpeg-orphaned fault the transcode is only marked, and its process
            // keeps running.
            if (RigStaging.fault("ffmpeg-orphaned")) return;
            process.destroy();
        }

        /**
         * Whether this transcode has been given up on, whatever became of its process.
         */
        boolean isAbandoned() {
            return abandoned;
        }

        /**
         * Whether ffmpeg reported refusing a server's certificate, as opposed to the other errors it
         * prints.
         */
        boolean certificateRefused() {
            return certificateRefused;
        }

        int awaitExit() throws InterruptedException {
            // Waits up to 2000 ms (EXIT_WAIT_MILLIS × 4) and returns -1 while ffmpeg is still
            // running.
            if (!process.waitFor(EXIT_WAIT_MILLIS * 4, TimeUnit.MILLISECONDS))
                return -1;
            errors.join(EXIT_WAIT_MILLIS); // its error stream must finish writing before we say it has died
            return process.exitValue();
        }

        void close() {
            // Marked first, so lines ffmpeg prints while shutting down are logged at debug.
            abandoned = true;
            stop(process);
        }

        private void logErrors() {
            // Counts the lines printed while the transcode is live. With 35 of them, 20 are warned
            // and the summary reports 15 more. Lines after abandonment are not counted.
            int[] seen = {0};
            readLines(process.getErrorStream(), raw -> {
                // Checked on the raw line, before its URLs are removed.
                if (FfmpegCommand.saysCertificateRefused(raw))
                    certificateRefused = true;
                // Stream URLs can carry signed tokens, so they are taken out before the line is logged.
                var line = FfmpegCommand.withoutUrls(raw);
                // Once it has been given up on, errors are expected from the shutdown.
                if (abandoned)
                    LOGGER.debug("Soundstage: ffmpeg, stopped, playing {}: {}", name, line);
                else if (seen[0]++ < LOGGED_ERROR_LINES)
                    LOGGER.warn("Soundstage: ffmpeg playing {}: {}", name, line);
            });
            if (seen[0] > LOGGED_ERROR_LINES)
                LOGGER.warn("Soundstage: ffmpeg playing {}: {} more error lines not shown.", name, seen[0] - LOGGED_ERROR_LINES);
        }
    }

    // ---- Process plumbing -------------------------------------------------------------------------

    private static final Object TONE_MAPPING_LOCK = new Object();
    private static volatile ToneMapping toneMapping;

    private static final int SUBTITLE_OUTPUT_LIMIT = 4 * 1024 * 1024; // a subtitle track is text; more than this is something broken
    private static final long SUBTITLE_TIMEOUT_SECONDS = 600;
    /** How often cues read out so far go out while the rest is still being extracted. */
    private static final long SUBTITLE_PUBLISH_NANOS = TimeUnit.SECONDS.toNanos(1);
    // How late the rig's subtitle-late fault makes every cue.
    private static final long RIG_SUBTITLE_LATE_MILLIS = 5000;

    private static void stop(Process process) {
        // Rig fault: leave the process running, as if it had been orphaned.
        if (RigStaging.fault("ffmpeg-orphaned")) return;
        // Closing the pipes first ends any reader thread still blocked on them.
        closeQuietly(process.getInputStream());
        closeQuietly(process.getErrorStream());
        process.destroy();
        // Clears the interrupted flag first so the waits below really wait. With the flag set,
        // waitFor would throw at once and the process would be forced down with no grace period.
        // The flag is put back in finally.
        boolean interrupted = Thread.interrupted();
        try {
            // Waits up to 500 ms after destroy, then kills forcibly and waits up to 500 ms more,
            // so stop takes about a second at most.
            if (!process.waitFor(EXIT_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                process.waitFor(EXIT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            interrupted = true;
        } finally {
            // Restore the interrupted flag on any exit path, including a nested InterruptedException.
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Daemon threads do not keep the JVM alive. The caller starts them.
     */
    private static Thread daemon(String name, Runnable body) {
        var thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void readLines(InputStream stream, Consumer<String> sink) {
        try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                if (!line.isBlank())
                    sink.accept(line.strip());
        } catch (IOException ignored) {
            // The process went away under the reader; whoever needs to know about that
            // finds out from the exit code.
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
