package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.ffmpeg.FfmpegBuild;
import com.callaza.soundstage.core.ffmpeg.FfmpegInstall;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a pinned ffmpeg build into the server directory when the downloadFfmpeg option asks for
 * it and no other ffmpeg is configured or runs from the PATH.
 */
public final class FfmpegDownload {
    /**
     * The directory under the server directory where a downloaded ffmpeg lives.
     */
    public static final String DIRECTORY = "soundstage-ffmpeg";

    /**
     * The rig's ffmpeg-force-download fault starts the check even with downloadFfmpeg off, and
     * skips the PATH test in check().
     */
    private static boolean rigForce() {
        return RigStaging.fault("ffmpeg-force-download");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private static final Object LOCK = new Object();

    /**
     * What is happening with getting ffmpeg, for a screen that wants to say it: the overlay can at
     * least say that one is being fetched rather than only that there is none.
     */
    public enum State {
        /** No check has started. */
        IDLE,
        /** Deciding whether there is anything to do at all. */
        CHECKING,
        /** Bytes are coming down. */
        DOWNLOADING,
        /** A downloaded copy is in place and being used. */
        READY,
        /** Getting ffmpeg did not work. */
        FAILED,
        /** A copy is being used, but not one that was downloaded. */
        NOT_NEEDED
    }

    /**
     * The server directory this server works in.
     */
    private static volatile Path serverDirectory;
    /**
     * The directory a check was last started for. It is read and written only under LOCK.
     */
    private static Path checked;
    /**
     * Volatile because the check thread writes it and other threads read it.
     */
    private static volatile State state = State.IDLE;

    /**
     * The ffmpeg last downloaded, with the directory it was downloaded for: an ffmpeg from a server
     * directory that is no longer the one in use is passed over.
     */
    private static volatile Path managed;
    private static volatile Path managedFor;

    private FfmpegDownload() {}

    /**
     * Called when the server starts.
     *
     * @param directory the directory the server runs from
     */
    public static void serverStarting(Path directory) {
        // Made absolute and normalized so that the same directory given two ways compares equal to
        // checked and managedFor.
        serverDirectory = directory.toAbsolutePath().normalize();
        synchronized (LOCK) {
            // A check that failed or found nothing to do runs again; one under way or done does not.
            if (state == State.FAILED || state == State.NOT_NEEDED)
                checked = null;
        }
        requestIfWanted();
    }


    /**
     * Starts the check for the current server directory once, when downloadFfmpeg (or the rig) asks
     * for it. Also called ahead of an availability question, for when no check has started yet.
     */
    static void requestIfWanted() {
        var directory = serverDirectory;
        // Before serverStarting has run there is no directory, and nothing starts.
        if (directory == null || (!rigForce() && !SoundstageConfig.downloadFfmpeg()))
            return;
        synchronized (LOCK) {
            // Already checked, or being checked, for this directory.
            if (directory.equals(checked))
                return;
            checked = directory;
            state = State.CHECKING;
        }
        // A download takes a while, so it runs on its own thread; the downloaded ffmpeg is used by the
        // first question asked after it is ready.
        var thread = new Thread(() -> check(directory), "Soundstage-ffmpeg-download");
        // A daemon, so a download in progress does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The ffmpeg to use because one was downloaded, or null. Only ever for the server directory the
     * ffmpeg was downloaded for: {@link #serverStarting} can be given a new one.
     */
    static String ffmpeg() {
        var ffmpeg = managed;
        // A copy downloaded for an earlier server directory is not returned.
        return ffmpeg == null || serverDirectory == null || !serverDirectory.equals(managedFor)
                ? null
                : ffmpeg.toString();
    }

    /** Where getting ffmpeg stands, for whatever is saying so. */
    public static State state() {
        return state;
    }

    /**
     * The downloaded ffmpeg this server uses, for whatever is saying so, or null when it has none.
     */
    public static String downloaded() {
        return ffmpeg();
    }

    /**
     * What to add when ffmpeg cannot be run: that a download is under way, that one failed, or how to
     * get one.
     */
    static String hint() {
        // IDLE, READY and NOT_NEEDED all fall through to the install advice.
        return switch (state) {
            case CHECKING, DOWNLOADING ->
                    "Soundstage is downloading one (downloadFfmpeg); pictures start once it is ready.";
            case FAILED ->
                    "downloadFfmpeg is on, but the download did not work; the reason was logged above.";
            default ->
                    "Install ffmpeg, set ffmpegPath in the Soundstage config, or turn on downloadFfmpeg to have Soundstage download a copy.";
        };
    }

    /**
     * Sets the state, unless a check for another directory has started since this one did.
     */
    private static void setState(Path directory, State next) {
        synchronized (LOCK) {
            if (directory.equals(checked))
                state = next;
        }
    }

    private static void check(Path directory) {
        try {
            var configured = SoundstageConfig.ffmpegPath();
            // Mirrors path(): only an empty setting or plain "ffmpeg" can be replaced by a
            // download.
            if (configured != null && !configured.isBlank() && !configured.strip().equals("ffmpeg")) {
                LOGGER.info("Soundstage: downloadFfmpeg is on, but ffmpegPath names {}; that one is used and nothing is downloaded.",
                        configured.strip());
                setState(directory, State.NOT_NEEDED);
                return;
            }
            // An ffmpeg that runs from the PATH makes a download needless, unless the rig forces one.
            if (!rigForce() && Ffmpeg.runs(Ffmpeg.DEFAULT_PATH)) {
                LOGGER.info("Soundstage: downloadFfmpeg is on, but ffmpeg already runs from this server's PATH; nothing is downloaded.");
                setState(directory, State.NOT_NEEDED);
                return;
            }

            // With no build for this platform the state is FAILED, so hint() points at the log.
            var build = FfmpegBuild.forThisPlatform().orElse(null);
            if (build == null) {
                LOGGER.warn("Soundstage: downloadFfmpeg is on, but there is no ffmpeg build to download for {} {}. Install ffmpeg and set ffmpegPath to give media files and YouTube videos pictures.",
                        System.getProperty("os.name"), System.getProperty("os.arch"));
                setState(directory, State.FAILED);
                return;
            }

            // Red control: the build is pinned to a hash no archive has, so the download must be refused.
            if (RigStaging.fault("ffmpeg-bad-pin")) {
                LOGGER.warn("Soundstage: red control \u2014 the ffmpeg build is pinned to a hash no archive has (ffmpeg-bad-pin)");
                build = new FfmpegBuild(build.id(), build.version(), build.url(),
                        "0".repeat(64), build.size(), build.archive(), build.root());
            }
            var home = directory.resolve(DIRECTORY);
            var pinned = build;
            // The last quarter of the download logged; -1 before the first bytes.
            var logged = new long[]{-1};
            var outcome = FfmpegInstall.ensure(home, build, FfmpegInstall.GITHUB, FfmpegInstall.RUNS, bytes -> {
                // One line when the download starts and one per quarter of it, rather than one per read.
                long quarter = bytes * 4 / Math.max(1, pinned.size());
                // The first callback only announces the download and sets DOWNLOADING, whatever
                // its byte count. Without any callback, the state stays CHECKING until the
                // outcome.
                if (logged[0] < 0) {
                    setState(directory, State.DOWNLOADING);
                    LOGGER.info("Soundstage: this server has no ffmpeg, and downloadFfmpeg is on: downloading ffmpeg {} ({} MB) from github.com/BtbN/FFmpeg-Builds into {}.",
                            pinned.version(), pinned.megabytes(), home);
                    logged[0] = 0;
                }
                else if (quarter > logged[0] && quarter < 4) {
                    logged[0] = quarter;
                    LOGGER.info("Soundstage: ffmpeg download {}% done.", quarter * 25);
                }
            });

            var installed = outcome.installed();
            if (installed == null) {
                setState(directory, State.FAILED);
                LOGGER.warn("Soundstage: could not get ffmpeg: {}. Media files and YouTube videos play with sound only.",
                        outcome.failure());
                return;
            }

            // Written before managed, which ffmpeg() reads first. Both are volatile, so a reader
            // that sees the new managed also sees this directory.
            managedFor = directory;
            managed = installed.ffmpeg();
            setState(directory, State.READY);
            // Drop Ffmpeg's cached answers so the downloaded copy is asked about afresh.
            Ffmpeg.forget();

            // A failure alongside an installed copy means an earlier download is used in place of
            // the pinned build.
            if (outcome.failure() != null)
                LOGGER.warn("Soundstage: could not get ffmpeg {}: {}. Using the one downloaded before, {}, in {}.",
                        build.version(), outcome.failure(), installed.version(), installed.home());
            else if (outcome.downloaded())
                LOGGER.info("Soundstage: ffmpeg {} is downloaded, matches its pinned SHA-256, ran its test copy, and is ready in {}. Media files and YouTube videos have pictures from the next track on.",
                        installed.version(), installed.home());
            else
                LOGGER.info("Soundstage: using the ffmpeg downloaded before, {}, in {}.", installed.version(),
                        installed.home());
        } catch (InterruptedException e) {
            // Interruption counts as a failure. The flag is put back, and a later serverStarting
            // clears checked so the check can run again.
            setState(directory, State.FAILED);
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Caught so that an unexpected error leaves FAILED rather than CHECKING, which hint()
            // would report as a download under way.
            setState(directory, State.FAILED);
            LOGGER.warn("Soundstage: getting ffmpeg failed unexpectedly", e);
        }
    }
}
