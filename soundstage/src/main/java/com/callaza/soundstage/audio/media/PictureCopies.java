package com.callaza.soundstage.audio.media;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ffmpeg runs in progress.
 */
public final class PictureCopies {
    /**
     * A concurrent set, so runs can be added and removed while allHeldBack or processes iterate
     * over it. Iteration sees a weakly consistent view.
     */
    private static final Set<FfmpegRuns> RUNNING = ConcurrentHashMap.newKeySet();

    private PictureCopies() {
    }

    static void started(FfmpegRuns runs) {
        RUNNING.add(runs);
    }

    static void ended(FfmpegRuns runs) {
        RUNNING.remove(runs);
    }

    /** Whether every run in progress is held back; true when none is running. */
    public static boolean allHeldBack() {
        for (FfmpegRuns runs : RUNNING)
            if (!runs.heldBack())
                return false;
        return true;
    }

    /** The process ids of the copy processes running now. */
    public static List<Long> processes() {
        List<Long> pids = new ArrayList<>();
        for (FfmpegRuns runs : RUNNING) {
            long pid = runs.copyProcess();
            // A pid of 0 or less is not collected.
            if (pid > 0)
                pids.add(pid);
        }
        return pids;
    }
}
