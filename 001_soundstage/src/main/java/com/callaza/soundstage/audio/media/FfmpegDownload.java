package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.ffmpeg.FfmpegBuild;
import com.callaza.soundstage.core.ffmpeg.FfmpegInstall;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets a copy of ffmpeg when the server has none and the config's downloadFfmpeg asks for one.
 *
 * <p>The copy goes under the directory of the server that started, and is only used for that
 * server.
 *
 * <p>Getting and proving it are {@link FfmpegInstall}. This failing stops nothing; it runs on its
 * own daemon thread and only logs.
 */
public final class FfmpegDownload {

    /** Where each server keeps its copy: under the server's own directory. */
    public static final String DIRECTORY = "soundstage-ffmpeg";

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * IDLE until the first check starts. CHECKING is set before the check's thread starts, and
     * DOWNLOADING on the first progress report. READY, FAILED and NOT_NEEDED are where a check
     * ends.
     */
    public enum State {IDLE, CHECKING, DOWNLOADING, READY, FAILED, NOT_NEEDED}

    private static final Object LOCK = new Object();

    /**
     * Absolute and normalized, so two spellings of one directory compare equal with checked and
     * managedFor. Null until a server starts, and until then nothing is checked.
     */
    private static volatile Path serverDirectory;

    /**
     * The directory last checked or being checked, guarded by LOCK; a second request for the same
     * directory starts nothing.
     */
    private static Path checked;
    private static volatile State state = State.IDLE;

    private static volatile Path managed;
    /** The server whose directory {@link #managed} was found in. */
    private static volatile Path managedFor;

    private FfmpegDownload() {
    }

    /** A server has started; its directory is the one to serve from. */
    public static void serverStarting(Path directory) {
        serverDirectory = directory.toAbsolutePath().normalize();
        synchronized (LOCK) {
            // Only a check that ended FAILED or NOT_NEEDED is forgotten, so the same server
            // starting again checks again. A READY copy or a check still running is not repeated.
            if (state == State.FAILED || state == State.NOT_NEEDED) {
                checked = null;
            }
        }
        requestIfWanted();
    }

    /** Starts a check if the option is on and this server has not been through one yet. */
    static void requestIfWanted() {
        final Path directory = serverDirectory;
        if (directory == null || !SoundstageConfig.downloadFfmpeg()) {
            return;
        }
        synchronized (LOCK) {
            // One check per server directory. A different directory starts a new check even after
            // READY.
            if (directory.equals(checked)) {
                return;
            }
            // Set under the lock before the thread exists, so two callers cannot both start a
            // thread, and hint() reports CHECKING at once.
            checked = directory;
            state = State.CHECKING;
        }
        final Thread thread = new Thread(() -> check(directory), "Soundstage-ffmpeg-download");
        thread.setDaemon(true);
        thread.start();
    }

    /** This server's managed copy, or {@code null}. */
    static String ffmpeg() {
        // A copy found under another server's directory is not offered to this one.
        final Path ffmpeg = managed;
        return ffmpeg != null && serverDirectory != null && serverDirectory.equals(managedFor)
                ? ffmpeg.toString() : null;
    }

    public static State state() {
        return state;
    }

    public static String downloaded() {
        return ffmpeg();
    }

    /** What to suggest when this server has no ffmpeg, in the state this server is in. */
    static String hint() {
        return switch (state) {
            case CHECKING, DOWNLOADING ->
                    "Soundstage is downloading one (downloadFfmpeg); pictures start once it is ready.";
            case FAILED ->
                    "downloadFfmpeg is on, but the download did not work; the reason was logged above.";
            default -> "Install ffmpeg, set ffmpegPath in the Soundstage config, or turn on downloadFfmpeg to have Soundstage download a copy.";
        };
    }

    /** Sets the state, unless a check for another directory has started since this one did. */
    private static void setState(Path directory, State next) {
        synchronized (LOCK) {
            if (directory.equals(checked)) {
                state = next;
            }
        }
    }

    private static void check(Path directory) {
        try {
            final String configured = SoundstageConfig.ffmpegPath();
            // Only a path other than plain "ffmpeg" counts as configured. Blank or "ffmpeg", with
            // spaces stripped, falls through to the PATH check.
            if (configured != null && !configured.isBlank() && !configured.strip().equals("ffmpeg")) {
                LOGGER.info("Soundstage: downloadFfmpeg is on, but ffmpegPath names {}; that one is used and nothing is downloaded.", configured.strip());
                setState(directory, State.NOT_NEEDED);
                return;
            }
            if (Ffmpeg.runs("ffmpeg")) {
                LOGGER.info("Soundstage: downloadFfmpeg is on, but ffmpeg already runs from this server's PATH; nothing is downloaded.");
                setState(directory, State.NOT_NEEDED);
                return;
            }
            final FfmpegBuild build = FfmpegBuild.forThisPlatform().orElse(null);
            if (build == null) {
                LOGGER.warn("Soundstage: downloadFfmpeg is on, but there is no ffmpeg build to download for {} {}. "
                        + "Install ffmpeg and set ffmpegPath to give media files and YouTube videos pictures.",
                        System.getProperty("os.name"), System.getProperty("os.arch"));
                setState(directory, State.FAILED);
                return;
            }
            final Path home = directory.resolve(DIRECTORY);
            // -1 until the first progress report; afterwards the highest quarter logged so far. It
            // is an array so the lambda can change it.
            final long[] logged = {-1L};
            final FfmpegInstall.Outcome outcome = FfmpegInstall.ensure(home, build, FfmpegInstall.GITHUB,
                    FfmpegInstall.RUNS, bytes -> {
                        // Quarters of the expected size. With 100 MB expected and 60 MB received,
                        // 240 / 100 = 2, logged as 50%. Math.max keeps a size of 0 from dividing
                        // by zero.
                        final long quarter = bytes * 4 / Math.max(1, build.size());
                        if (logged[0] < 0) {
                            setState(directory, State.DOWNLOADING);
                            LOGGER.info("Soundstage: this server has no ffmpeg, and downloadFfmpeg is on: downloading ffmpeg {} ({} MB) from github.com/BtbN/FFmpeg-Builds into {}.",
                                    build.version(), build.megabytes(), home);
                            logged[0] = 0;
                        } else if (quarter > logged[0] && quarter < 4) {
                            logged[0] = quarter;
                            LOGGER.info("Soundstage: ffmpeg download {}% done.", quarter * 25);
                        }
                    });
            final FfmpegInstall.Installed installed = outcome.installed();
            if (installed == null) {
                setState(directory, State.FAILED);
                LOGGER.warn("Soundstage: could not get ffmpeg: {}. Media files and YouTube videos play with sound only.", outcome.failure());
                return;
            }
            // managedFor is written before managed, so ffmpeg(), which reads managed first, never
            // pairs a new copy with the old directory.
            managedFor = directory;
            managed = installed.ffmpeg();
            setState(directory, State.READY);
            Ffmpeg.forget();
            // A copy was installed but the wanted build could not be got, so the copy downloaded
            // before is used.
            if (outcome.failure() != null) {
                LOGGER.warn("Soundstage: could not get ffmpeg {}: {}. Using the one downloaded before, {}, in {}.",
                        build.version(), outcome.failure(), installed.version(), installed.home());
            } else if (outcome.downloaded()) {
                LOGGER.info("Soundstage: ffmpeg {} is downloaded, matches its pinned SHA-256, ran its test copy, and is ready in {}. "
                        + "Media files and YouTube videos have pictures from the next track on.", installed.version(), installed.home());
            } else {
                LOGGER.info("Soundstage: using the ffmpeg downloaded before, {}, in {}.", installed.version(), installed.home());
            }
        } catch (InterruptedException e) {
            setState(directory, State.FAILED);
            // Restores the interrupt that the catch cleared.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // This thread must not die with the server's log holding no reason for it.
            setState(directory, State.FAILED);
            LOGGER.warn("Soundstage: getting ffmpeg failed unexpectedly", e);
        }
    }
}
