package com.callaza.soundstage.core.ffmpeg;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * Downloads a pinned ffmpeg build, checks it against its pinned size and
 * SHA-256, and keeps it only once it has been seen to run.
 */
public final class FfmpegInstall {
    /** The file in an install's directory that records what it is. */
    static final String RECORD = "install.properties";
    /** Suffix of the file that records why a downloaded build did not run here. */
    static final String DOES_NOT_RUN = ".does-not-run";
    /** Suffix of the download while it is being fetched and checked. */
    static final String PART = ".part";
    /** Suffix of the extracted build, until it has been seen to run and is moved home. */
    static final String STAGING = ".staging";

    /** If less is free than this, ffmpeg is not fetched at all. */
    static final long MIN_FREE_BYTES = 512L << 20;

    /**
     * A socket that makes no progress for a minute is abandoned. There is no
     * deadline on the whole download, so a large build on a slow link is never
     * turned away for taking too long — only a stall is.
     */
    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private static final int CONNECT_TIMEOUT_MILLIS = 20_000;

    private static final int MAX_REDIRECTS = 5;

    /**
     * Every byte must go to the given stream, since that is where the size and digest are checked.
     */
    public interface Fetcher {
        /**
         * Copies the bytes at {@code url} to {@code out}, reporting the running
         * count as they land.
         */
        void fetch(URI url, OutputStream out, LongConsumer progress) throws IOException, InterruptedException;
    }

    /**
     * Checks that an ffmpeg and its ffprobe run and are the expected version.
     */
    public interface SelfTest {
        /** The reason this ffmpeg does not do its job, or {@code null} if it does. */
        String failure(Path ffmpeg, Path ffprobe, String expectedVersion) throws InterruptedException;
    }

    /**
     * An install: its directory, the two programs in its {@code bin}
     * directory, and their version.
     */
    public record Installed(Path home, Path ffmpeg, Path ffprobe, String version) {}

    /**
     * What {@linkplain #ensure} ended with: the ffmpeg to use, if any, why the
     * pinned build is not it, if it is not, and whether it was just downloaded.
     */
    public record Outcome(Installed installed, String failure, boolean downloaded) {}

    private FfmpegInstall() {}

    /**
     * Makes sure the ffmpeg {@code build} names is installed under
     * {@code dir} and runs, downloading it if needed, while holding a lock on
     * the directory.
     *
     * <p>If the pinned build cannot be had, an earlier install that still runs
     * is used instead and the reason is reported. A build that downloaded but
     * did not run is remembered, and is not fetched again until that record is
     * deleted.</p>
     *
     * <p>{@code progress} is given the running count of downloaded bytes.</p>
     */
    public static Outcome ensure(
            Path dir, FfmpegBuild build, Fetcher fetcher, SelfTest test, LongConsumer progress)
            throws InterruptedException {
        try {
            // The lock file lives in this directory, so the directory must exist before it can be
            // locked.
            Files.createDirectories(dir);
        } catch (IOException e) {
            return new Outcome(null, "could not create " + dir + ": " + e.getMessage(), false);
        }
        // One install at a time per directory, also across processes.
        try (FileChannel channel = FileChannel.open(
                dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            return ensureIn(dir, build, fetcher, test, progress);
        } catch (IOException | OverlappingFileLockException e) {
            return new Outcome(null, "could not lock " + dir + ": " + e, false);
        }
    }

    /**
     * Called only with the directory lock held.
     */
    private static Outcome ensureIn(
            Path dir, FfmpegBuild build, Fetcher fetcher, SelfTest test, LongConsumer progress)
            throws InterruptedException {
        Path home = dir.resolve(build.id());

        var bound = read(home);
        // A directory with the right id but a different recorded digest is not reused, so changing
        // the pinned hash forces a new download.
        if (bound.isPresent() && build.sha256().equals(recordedSha256(home))) {
            // An existing install is used only if it records the pinned digest
            // and still runs.
            var installed = bound.get();
            if (test.failure(installed.ffmpeg(), installed.ffprobe(), installed.version()) == null) {
                // Older installs are removed only once the pinned one is known to run, so until
                // then they stay available as a fallback.
                removeOthers(dir, home);
                return new Outcome(installed, null, false);
            }
            // It no longer runs; it is removed and fetched again.
            deleteQuietly(home);
        }

        Path doesNotRun = dir.resolve(build.id() + DOES_NOT_RUN);
        String failure;
        if (!Files.isRegularFile(doesNotRun)) {
            try {
                var installed = install(dir, build, fetcher, test, progress, doesNotRun);
                removeOthers(dir, installed.home());
                return new Outcome(installed, null, true);
            } catch (IOException e) {
                failure = e.getMessage();
            }
        } else {
            // It did not run at the last try, so it is not fetched again.
            failure = "it did not run here before (" + readQuietly(doesNotRun)
                    + "); delete " + doesNotRun + " to try again";
        }

        // Fall back to the newest earlier install that still runs.
        for (var older : previous(dir, home)) {
            if (test.failure(older.ffmpeg(), older.ffprobe(), older.version()) == null) {
                // Both the older install and the reason the pinned build is not in use are
                // reported.
                return new Outcome(older, failure, false);
            }
        }
        return new Outcome(null, failure, false);
    }

    /**
     * Downloads, checks, extracts and self-tests the build, and only then
     * moves it into place.
     */
    private static Installed install(
            Path dir, FfmpegBuild build, Fetcher fetcher, SelfTest test, LongConsumer progress,
            Path doesNotRun) throws IOException, InterruptedException {
        // MIN_FREE_BYTES is 512L << 20 = 536,870,912 bytes; the message shows both sides in MB,
        // such as "only 300 MB".
        long free = Files.getFileStore(dir).getUsableSpace();
        if (free < MIN_FREE_BYTES) {
            throw new IOException("only " + (free >> 20) + " MB is free in " + dir
                    + ", and ffmpeg needs " + (MIN_FREE_BYTES >> 20) + " MB");
        }

        Path part = dir.resolve(build.id() + PART);
        Path staging = dir.resolve(build.id() + STAGING);
        Path home = dir.resolve(build.id());
        try {
            // 1. Fetch, counting as we go, so the download cannot outgrow its
            //    pinned size.
            download(build, part, fetcher, progress);

            // 2. Extract, now that the digest of these bytes has been checked.
            deleteQuietly(staging);
            FfmpegArchive.extract(part, build, staging);
            Path ffmpeg = staging.resolve("bin").resolve(build.ffmpegName());
            Path ffprobe = staging.resolve("bin").resolve(build.ffprobeName());

            // 3. Run it before it is published; a failure is recorded.
            String failure = test.failure(ffmpeg, ffprobe, build.version());
            if (failure != null) {
                // Only a build that downloaded, passed its checks and then failed to run is
                // recorded; network, size and digest failures leave no record, so they are retried
                // on the next call.
                Files.writeString(doesNotRun, failure);
                throw new IOException("the downloaded ffmpeg does not run here: " + failure);
            }

            // 4. Publish.
            writeRecord(staging, build);
            // The move below does not replace an existing target, so any stale home is cleared
            // first.
            deleteQuietly(home);
            try {
                Files.move(staging, home, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // Fall back to a plain move where an atomic one is not possible.
                Files.move(staging, home);
            }
            // Checks that the moved directory holds a readable record and both programs, as read()
            // sees them.
            var installed = read(home);
            if (installed.isEmpty()) {
                throw new IOException("the install at " + home + " could not be read back");
            }
            return installed.get();
        } finally {
            deleteQuietly(part);
            deleteQuietly(staging);
        }
    }

    /**
     * Writes the download to {@code part} and checks it against the pinned
     * size and SHA-256.
     */
    private static void download(FfmpegBuild build, Path part, Fetcher fetcher, LongConsumer progress)
            throws IOException, InterruptedException {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("this Java has no SHA-256", e);
        }

        // An array, so the anonymous stream below can add to the count while it stays effectively
        // final.
        long[] downloaded = {0};
        try (OutputStream file = Files.newOutputStream(
                part, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
             OutputStream out = new FilterOutputStream(file) {
                 @Override
                 public void write(int b) throws IOException {
                     // Single bytes go through the array write so the size count and the digest
                     // see every byte, whichever write the fetcher uses.
                     write(new byte[]{ (byte) b }, 0, 1);
                 }

                 @Override
                 public void write(byte[] b, int off, int len) throws IOException {
                     downloaded[0] += len;
                     if (downloaded[0] > build.size()) {
                         // A host that sends more than was pinned does not get
                         // to keep it.
                         throw new IOException("the download ran past the "
                                 + build.size() + " bytes pinned for it");
                     }
                     sha256.update(b, off, len);
                     file.write(b, off, len);
                 }
             }) {
            try {
                fetcher.fetch(build.url(), out, progress);
            } catch (IOException e) {
                // The counting stream's own error, raised when more than the pinned size arrives,
                // is passed on unwrapped so its wording is kept; every other fetch error is
                // wrapped with the host it came from.
                if (e.getMessage() != null && e.getMessage().contains("pinned")) throw e;
                // Say what failed and where.
                throw new IOException("the download from " + build.url().getHost() + " failed (" + e + ")", e);
            }
        }
        // Too many bytes were already refused while writing; this catches a download that ended
        // short.
        if (downloaded[0] != build.size()) {
            throw new IOException("the download ended at " + downloaded[0] + " of the "
                    + build.size() + " bytes pinned for it");
        }

        String digest = HexFormat.of().formatHex(sha256.digest());
        if (!digest.equals(build.sha256())) {
            throw new IOException("the download's SHA-256 is " + digest
                    + ", not the " + build.sha256() + " pinned for it");
        }
    }

    /**
     * Paths are stored as "bin/<name>", the only form inside() accepts when the record is read
     * back.
     */
    private static void writeRecord(Path home, FfmpegBuild build) throws IOException {
        var record = new Properties();
        record.setProperty("sha256", build.sha256());
        record.setProperty("version", build.version());
        record.setProperty("ffmpeg", "bin/" + build.ffmpegName());
        record.setProperty("ffprobe", "bin/" + build.ffprobeName());
        try (Writer out = Files.newBufferedWriter(home.resolve(RECORD))) {
            record.store(out, "An ffmpeg Soundstage downloaded and ran."
                    + " Delete this directory to have it fetched again.");
        }
    }

    /**
     * The ffmpeg previously installed at {@code home}, or
     * {@code Optional.empty()} if its record is missing or unreadable, or its
     * files are missing or links.
     */
    static Optional<Installed> read(Path home) {
        var record = properties(home);
        if (record == null) {
            return Optional.empty();
        }
        String version = record.getProperty("version");
        Path ffmpeg = inside(home, record.getProperty("ffmpeg"));
        Path ffprobe = inside(home, record.getProperty("ffprobe"));
        if (version == null || ffmpeg == null || ffprobe == null) {
            return Optional.empty();
        }
        // With NOFOLLOW_LINKS a link counts as missing, so a record cannot point the programs
        // outside the install.
        if (!Files.isRegularFile(ffmpeg, NOFOLLOW_LINKS) || !Files.isRegularFile(ffprobe, NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        return Optional.of(new Installed(home, ffmpeg, ffprobe, version));
    }

    /**
     * Resolves a recorded name to a file directly in {@code bin}. A record
     * edited to read {@code ffmpeg=../../anything} names nothing.
     */
    private static Path inside(Path home, String relative) {
        // The name must begin with "bin/", and the 4 characters after that prefix are cut off. For
        // example, "bin/ffmpeg" gives "ffmpeg", while "bin/../x" leaves "../x", which is refused.
        if (relative == null || !relative.startsWith("bin/")) {
            return null;
        }
        String name = relative.substring(4);
        // A leading dot refuses "." and "..", and a separator of either kind refuses anything
        // below bin.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        return home.resolve("bin").resolve(name);
    }

    private static String recordedSha256(Path home) {
        var record = properties(home);
        return record == null ? null : record.getProperty("sha256");
    }

    private static Properties properties(Path home) {
        Path file = home.resolve(RECORD);
        if (!Files.isRegularFile(file, NOFOLLOW_LINKS)) {
            return null;
        }
        var record = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            record.load(in);
        } catch (IOException | IllegalArgumentException e) {
            // An unreadable record counts as none.
            return null;
        }
        return record;
    }

    /**
     * Every directory under {@code dir} holding an intact ffmpeg that is not
     * {@code keep}, newest first.
     */
    static List<Installed> previous(Path dir, Path keep) {
        var found = new ArrayList<Installed>();
        try (var entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                // Links and plain files are skipped, so only real directories are read as
                // installs.
                if (entry.equals(keep) || !Files.isDirectory(entry, NOFOLLOW_LINKS)) {
                    continue;
                }
                read(entry).ifPresent(found::add);
            }
        } catch (IOException ignored) {
            // If listing fails, whatever was found so far is returned unsorted.
            return found;
        }
        // Newest record first.
        found.sort((a, b) -> Long.compare(
                modified(b.home().resolve(RECORD)), modified(a.home().resolve(RECORD))));
        return found;
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file, NOFOLLOW_LINKS).toMillis();
        } catch (IOException e) {
            // A record whose time cannot be read sorts as oldest.
            return 0;
        }
    }

    /**
     * Deletes what this class left under {@code dir} other than {@code keep}:
     * downloads, stagings, does-not-run records and other installs.
     */
    private static void removeOthers(Path dir, Path keep) {
        try (var entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                if (entry.equals(keep)) {
                    continue;
                }
                String name = entry.getFileName().toString();
                // Only names this class makes, or directories holding a record, are deleted; the
                // .lock file matches neither, so it survives while it is held.
                boolean ours = name.endsWith(PART) || name.endsWith(STAGING)
                        || name.endsWith(DOES_NOT_RUN)
                        || Files.isRegularFile(entry.resolve(RECORD), NOFOLLOW_LINKS);
                if (ours) {
                    deleteQuietly(entry);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The real downloader. Follows redirects itself, up to
     * {@link #MAX_REDIRECTS}, and checks the scheme and host at every hop.
     */
    public static final Fetcher GITHUB = FfmpegInstall::fetchFromGithub;

    /** GitHub, and the hosts it redirects downloads to. */
    static boolean allowedHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // The leading dot in the suffix means only real subdomains match; a host such as
        // xgithubusercontent.com does not.
        return h.equals("github.com") || h.endsWith(".githubusercontent.com");
    }

    private static void fetchFromGithub(URI url, OutputStream out, LongConsumer progress) throws IOException {
        URI at = url;
        // MAX_REDIRECTS of 5 allows up to 6 requests: the first and five redirects.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (!"https".equalsIgnoreCase(at.getScheme()) || !allowedHost(at.getHost())) {
                throw new IOException("the download was sent to " + at.getScheme() + "://"
                        + at.getHost() + ", which is not GitHub");
            }
            var connection = (HttpURLConnection) at.toURL().openConnection();
            try {
                // Redirects are followed by hand, so each hop's host is
                // checked before it is contacted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", "Soundstage");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("GitHub redirected without saying where");
                    }
                    // Resolving against the current hop also handles a relative Location.
                    at = at.resolve(location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("GitHub answered " + status + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    var buffer = new byte[64 * 1024];
                    long n = 0;
                    for (int read; (read = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, read);
                        n += read;
                        // Reports the running total for this response only; redirect hops write
                        // nothing.
                        progress.accept(n);
                    }
                }
                return;
            } finally {
                // Each hop's connection is closed before the next hop is opened.
                connection.disconnect();
            }
        }
        throw new IOException("GitHub redirected more than " + MAX_REDIRECTS + " times");
    }

    /**
     * The real self-test: checks both programs' {@code -version} and encodes a
     * short test pattern.
     */
    public static final SelfTest RUNS = FfmpegInstall::selfTest;

    private static final long SELF_TEST_TIMEOUT_SECONDS = 60;

    private static String selfTest(Path ffmpeg, Path ffprobe, String version)
            throws InterruptedException {
        String failure = versionFailure(ffmpeg, "ffmpeg", version);
        if (failure != null) {
            return failure;
        }
        failure = versionFailure(ffprobe, "ffprobe", version);
        if (failure != null) {
            return failure;
        }
        // A real encode and mux of a test pattern, which a -version run does
        // not reach.
        Run run = run(List.of(ffmpeg.toString(),
                "-hide_banner", "-nostdin", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc2=size=128x72:rate=10:duration=0.5",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=0.5",
                "-c:v", "libx264", "-c:a", "aac",
                "-f", "mpegts", "pipe:1"),
                true);
        return run.exit == 0 ? null : "ffmpeg could not make a test copy (" + run.describe() + ")";
    }

    private static String versionFailure(Path program, String name, String version) throws InterruptedException {
        Run run = run(List.of(program.toString(), "-hide_banner", "-version"), false);
        if (run.exit != 0) {
            return name + " -version failed (" + run.describe() + ")";
        }
        // For example, version "6.1" expects output starting "ffmpeg version 6.1". As a prefix
        // check, it also accepts "6.1.1".
        String expected = name + " version " + version;
        if (!run.output.startsWith(expected)) {
            return name + " is not " + version + " (" + run.firstLine() + ")";
        }
        return null;
    }

    /**
     * Exit {@link Integer#MAX_VALUE} means the process could not be started;
     * {@link Integer#MIN_VALUE} means it ran out of time and was killed.
     */
    private record Run(int exit, String output) {
        String firstLine() {
            int end = output.indexOf('\n');
            return (end < 0 ? output : output.substring(0, end)).strip();
        }

        String describe() {
            String line = firstLine();
            return exit == Integer.MIN_VALUE ? "it did not finish"
                    : exit == Integer.MAX_VALUE ? line
                    : "exit " + exit + (line.isEmpty() ? "" : ": " + line);
        }
    }

    private static final int SELF_TEST_OUTPUT_LIMIT = 64 * 1024;

    private static Run run(List<String> command, boolean discardOutput) throws InterruptedException {
        var builder = new ProcessBuilder(command);
        // The encode's bytes are of no use to anything; the description on
        // failure is.
        if (discardOutput) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        } else {
            // Merged so that -version output and any errors come from one stream, which is read
            // below.
            builder.redirectErrorStream(true);
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            return new Run(Integer.MAX_VALUE, "could not start: " + e.getMessage());
        }
        // The output is read on its own thread, so a full pipe cannot keep the
        // process from exiting; stdin is closed at once.
        var output = new ByteArrayOutputStream();
        // When stdout is discarded, stderr is what is kept; with -loglevel error it carries only
        // errors.
        InputStream stream = discardOutput ? process.getErrorStream() : process.getInputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = stream) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    synchronized (output) {
                        // Past the 64 KiB cap the pipe is still drained but the bytes are dropped,
                        // so the process never blocks on output.
                        if (output.size() < SELF_TEST_OUTPUT_LIMIT) {
                            output.write(buffer, 0, n);
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }, "Soundstage-ffmpeg-selftest");
        // A daemon thread, so a reader left blocked on the pipe does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // Closed so a program that reads stdin sees end of input instead of waiting.
            process.getOutputStream().close();
        } catch (IOException ignored) {
        }
        try {
            // After 60 seconds the run is reported as Integer.MIN_VALUE; the finally block below
            // kills it.
            if (!process.waitFor(SELF_TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return new Run(Integer.MIN_VALUE, "");
            }
            // Give the reader a moment to take the rest of the output.
            reader.join(2000);
            // The reader may still be writing, so it is read under the same lock.
            synchronized (output) {
                return new Run(process.exitValue(), output.toString(StandardCharsets.UTF_8));
            }
        } finally {
            // Kills the process after a timeout or an interrupt; after a normal exit it does
            // nothing harmful.
            process.destroyForcibly();
        }
    }

    private static String readQuietly(Path file) {
        try {
            String text = Files.readString(file).strip();
            // Long records are cut to 300 characters plus an ellipsis, to keep the failure message
            // short.
            return text.length() > 300 ? text.substring(0, 300) + "\u2026" : text;
        } catch (IOException e) {
            return "unknown";
        }
    }

    static void deleteQuietly(Path path) {
        // NOFOLLOW_LINKS lets a dangling link still be found and removed.
        if (!Files.exists(path, NOFOLLOW_LINKS)) {
            return;
        }
        try {
            // A link to a directory lands here and only the link itself is removed.
            if (!Files.isDirectory(path, NOFOLLOW_LINKS)) {
                Files.deleteIfExists(path);
                return;
            }
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // A link is removed; what it points at is not followed.
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException e) throws IOException {
                    Files.deleteIfExists(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
        }
    }
}
