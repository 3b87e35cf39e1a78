// Stand-in for Minecraft's SoundEngineExecutor: the sound thread, which runs queued tasks and drives the audio device.
package net.minecraft.client.sounds;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.util.thread.BlockableEventLoop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundEngineExecutor extends BlockableEventLoop<Runnable> {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundEngineExecutor");
    /** How often the thread wakes to run tasks and let the device render what is due. */
    private static final long PASS_NANOS = 5_000_000L;

    private final Runnable pass;
    private volatile boolean shutdown;

    /** Starts the sound thread; {@code pass} runs after the queued tasks on every wake-up. */
    public SoundEngineExecutor(Runnable pass) {
        super("Sound executor");
        this.pass = pass;
        thread = new Thread(this::run, "Sound engine");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (!shutdown) {
            try {
                runAllTasks();
                pass.run();
            } catch (RuntimeException e) {
                LOGGER.error("Sound engine pass failed", e);
            }
            LockSupport.parkNanos(PASS_NANOS);
        }
        runAllTasks();
    }

    /** Runs the tasks queued so far, then stops the thread. */
    public void flush() {
        shutdown = true;
        if (isSameThread()) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
