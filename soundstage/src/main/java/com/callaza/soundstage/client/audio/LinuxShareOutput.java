package com.callaza.soundstage.client.audio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and removes, through `pactl`, the null sink whose monitor sharing can read on
 * Linux. The default output is put back if creating the sink moved it, and only a module
 * Soundstage created is ever removed.
 */
public final class LinuxShareOutput {

    private LinuxShareOutput() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The null sink created for sharing; its monitor is a device OpenAL can read. */
    public static final String SINK_NAME = "Soundstage";
    public static final String COMMAND =
            "pactl load-module module-null-sink sink_name=Soundstage"
                    + " sink_properties=device.description=Soundstage";

    /** How long a `pactl` answer may take before it is given up on. */
    private static final long PACTL_TIMEOUT_SECONDS = 5;

    /** A non-null name stands in for {@link #SINK_NAME}. */
    public static volatile String sinkNameOverride;

    /** The effective name — {@link #SINK_NAME} unless overridden. */
    public static String sinkName() {
        String override = sinkNameOverride;
        return override != null ? override : SINK_NAME;
    }

    /** The name the sink's monitor is listed under. */
    public static String monitorName() {
        return "Monitor of " + sinkName();
    }

    public static boolean applies() {
        // A missing os.name reads as "", which is not Linux.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    public enum Result { CREATED, ALREADY_THERE, NO_PACTL, FAILED }

    /** The module of the output Soundstage created, or null — only that one is removed. */
    private static volatile String createdModule;

    /**
     * Create the null sink, unless it already exists. Runs on its own thread, since
     * `pactl` waits for the server; the future completes on that thread.
     */
    public static CompletableFuture<Result> create() {
        CompletableFuture<Result> result = new CompletableFuture<>();
        // A daemon thread, so a pactl that hangs does not keep the JVM alive. Callbacks that are
        // not async run on this thread.
        Thread thread = new Thread(() -> result.complete(createNow()), "Soundstage-Share-Output");
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    private static Result createNow() {
        String name = sinkName();
        try {
            // An existing sink leaves createdModule untouched, so removeIfCreated() never unloads
            // a sink it did not load.
            if (sinkExists(name)) return Result.ALREADY_THERE;
            // Remembered so it can be put back if the new sink takes over the default.
            String defaultBefore = defaultSink();
            Pactl load = pactl("load-module", "module-null-sink",
                    "sink_name=" + name, "sink_properties=device.description=" + name);
            if (load.exit != 0) {
                LOGGER.warn("pactl could not create the {} output (exit {}): {}", name, load.exit, load.output);
                return Result.FAILED;
            }
            // pactl answers with the new module's index.
            createdModule = load.output.trim();
            String defaultAfter = defaultSink();
            // If the default was unknown beforehand, nothing is put back; the result of
            // set-default-sink is not checked.
            if (defaultBefore != null && !defaultBefore.equals(defaultAfter)) {
                // Creating the sink moved the default output; put it back.
                pactl("set-default-sink", defaultBefore);
                LOGGER.info("Creating the {} output moved the default output; put it back to {}", name, defaultBefore);
            }
            LOGGER.info("Created the {} output for sharing (module {})", name, createdModule);
            return Result.CREATED;
        } catch (IOException e) {
            // pactl could not be run or did not answer.
            LOGGER.info("Could not run pactl to create the {} output: {}", name, e.getMessage());
            return Result.NO_PACTL;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.FAILED;
        }
    }

    /** Unloads the module, if Soundstage created one. Synchronous. */
    public static void removeIfCreated() {
        String module = createdModule;
        if (module == null) return;
        // Cleared before unloading, so a second call does nothing, even if this unload fails.
        createdModule = null;
        try {
            Pactl unload = pactl("unload-module", module);
            if (unload.exit == 0) {
                LOGGER.info("Removed the {} output (module {})", sinkName(), module);
            } else {
                LOGGER.warn("pactl could not remove module {} (exit {}): {}", module, unload.exit, unload.output);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not run pactl to remove module {}: {}", module, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether a sink of this name exists yet. */
    public static boolean sinkExists(String name) throws IOException, InterruptedException {
        Pactl list = pactl("list", "short", "sinks");
        // A failed listing counts as "no such sink".
        if (list.exit != 0) return false;
        for (String line : list.output.split("\n")) {
            String[] columns = line.split("\t");
            // In the tab-separated short listing, column 1 is the sink name.
            if (columns.length > 1 && columns[1].equals(name)) return true;
        }
        return false;
    }

    /** The server's current default sink, by name. */
    private static String defaultSink() throws IOException, InterruptedException {
        Pactl info = pactl("info");
        for (String line : info.output.split("\n")) {
            // Null when pactl prints no default sink.
            if (line.startsWith("Default Sink:")) return line.substring("Default Sink:".length()).trim();
        }
        return null;
    }

    private record Pactl(int exit, String output) {}

    private static Pactl pactl(String... args) throws IOException, InterruptedException {
        // stderr is merged into the output, so the warnings show pactl's own error text.
        ProcessBuilder builder = new ProcessBuilder(prepend("pactl", args)).redirectErrorStream(true);
        // A fixed locale, so the output parsed here is not translated.
        builder.environment().put("LC_ALL", "C");
        Process process = builder.start();
        // Waits at most 5 s. The process is then killed, and the IOException makes createNow()
        // return NO_PACTL.
        if (!process.waitFor(PACTL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("pactl did not answer within " + PACTL_TIMEOUT_SECONDS + " s");
        }
        return new Pactl(process.exitValue(), new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String[] prepend(String first, String[] rest) {
        // For example, prepend("pactl", {"info"}) gives {"pactl", "info"}.
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

}
