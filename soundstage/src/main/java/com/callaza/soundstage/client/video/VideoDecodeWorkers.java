package com.callaza.soundstage.client.video;

import com.callaza.soundstage.core.video.DecodeWorkers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The decoder pool for video: core's sizing, with each worker lowered below the game's
 * priority.
 */
final class VideoDecodeWorkers
{
    /**
     * Every thread in the pool is lowered by lower() as it is created.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How much nicer than its current niceness a decoding thread is made, capped at 19. */
    private static final int NICER = 10;

    private VideoDecodeWorkers() {}

    /** The pool, sized from the available processors. */
    static final DecodeWorkers POOL = DecodeWorkers.pool("Soundstage-Video-Worker",
            DecodeWorkers.threadsFor(Runtime.getRuntime().availableProcessors()), VideoDecodeWorkers::lower);

    /**
     * Lowers a decode thread: minimum Java priority, and on Linux the current niceness read from
     * {@code /proc/thread-self/stat} field 19 plus {@value #NICER}, applied via renice. Gives up
     * quietly where that fails — priority is never worth a failure.
     */
    private static void lower(Thread thread)
    {
        thread.setPriority(Thread.MIN_PRIORITY);
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux"))
        {
            return;
        }
        try
        {
            // /proc/thread-self names the calling thread, so this lowers the intended worker only
            // when run on that worker. The link's last path element is the thread id.
            String tid = Files.readSymbolicLink(Path.of("/proc/thread-self"))
                    .getFileName().toString();
            String stat = Files.readString(Path.of("/proc/thread-self/stat"));
            // The command name in the stat line can hold spaces and parentheses, so parsing starts
            // after the last ')'. fields[0] is then field 3, which makes fields[16] field 19, the
            // niceness.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // For example, a niceness of 0 becomes 10, and 15 is capped at 19.
            int niceness = Math.min(19, Integer.parseInt(fields[16]) + NICER);
            Process renice = new ProcessBuilder("renice", "-n", String.valueOf(niceness), "-p", tid)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!renice.waitFor(2, TimeUnit.SECONDS))
            {
                // A hung renice must not hold up this thread.
                renice.destroyForcibly();
            }
        }
        catch (Exception e)
        {
            // Best effort: a missing renice or an unreadable /proc keeps the
            // worker at the game's priority, which is survivable.
            LOGGER.debug("Soundstage: a video decoding thread keeps the game's priority: {}", e.toString());
        }
    }
}
