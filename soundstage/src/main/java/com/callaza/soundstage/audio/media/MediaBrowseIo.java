package com.callaza.soundstage.audio.media;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dev.calbevel.armalib.core.thread.DaemonThreads;

/** The media-folder I/O pool: listings run here, off the server thread. */
public final class MediaBrowseIo {
    /**
     * Two daemon threads and a short queue, so a burst of requests cannot pile up; a request that
     * finds the queue full is dropped, like a throttled one.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), DaemonThreads.factory("Soundstage-MediaBrowse"), new ThreadPoolExecutor.DiscardPolicy());

    private MediaBrowseIo() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
