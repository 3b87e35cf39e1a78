package com.callaza.soundstage.core.video;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;

/**
 * CPU pressure: the share of recent time tasks waited for a processor, read from the
 * {@code cpu.pressure} files of the tracked processes' cgroups, else from the machine's
 * {@code /proc/pressure/cpu}, else the JVM's reported CPU load.
 */
public final class CpuPressure {

    /** The {@code some} share of recent time waited for a processor that counts as busy. */
    public static final double BUSY_SHARE = 0.10;

    /** The CPU load that counts as busy when only the load is known. */
    public static final double BUSY_LOAD = 0.80;

    /** Nanoseconds below which no share is computed from a cumulative counter. */
    static final long MIN_SPAN_NANOS = 500_000_000L;

    /**
     * Nanoseconds beyond which the previous sample is too old to average across; the
     * printed rate is used instead.
     */
    static final long STALE_NANOS = 10_000_000_000L;

    private final Path root;
    private final DoubleSupplier load;

    /** Where a reading came from — {@link #BUSY_SHARE} and {@link #BUSY_LOAD} mean different things. */
    public enum Source {
        /** A process cgroup's {@code cpu.pressure}. */
        CGROUP,
        /** The machine's {@code /proc/pressure/cpu}. */
        SYSTEM,
        /** The JVM's reported CPU load. */
        LOAD,
        /** Nothing measurable answered. */
        NONE
    }

    /**
     * One CPU-pressure poll: the source and — for {@link Source#CGROUP} and
     * {@link Source#SYSTEM} — the {@code some} share of recent time waited for a processor;
     * for {@link Source#LOAD} the CPU load; for {@link Source#NONE} {@code NaN}.
     */
    public record Reading(Source source, double value) {

        public static final Reading NONE = new Reading(Source.NONE, Double.NaN);

        public boolean measured() {
            return this.source != Source.NONE;
        }

        /** Busy by the threshold that fits its source. */
        public boolean busy() {
            return switch (this.source) {
                case CGROUP, SYSTEM -> this.value >= BUSY_SHARE;
                case LOAD -> this.value >= BUSY_LOAD;
                case NONE -> false;
            };
        }

        /** The reading as a sentence, naming where it was measured. */
        public String describe() {
            return switch (this.source) {
                case CGROUP -> String.format(Locale.ROOT, "a task waited for a processor %.0f%% of the time",
                        100.0 * this.value);
                case SYSTEM -> String.format(Locale.ROOT,
                        "a task on this machine waited for a processor %.0f%% of the time", 100.0 * this.value);
                case LOAD -> String.format(Locale.ROOT, "the processors were %.0f%% in use", 100.0 * this.value);
                case NONE -> "nothing measures the processors here";
            };
        }
    }

    /** The last reading of one pressure file: when, its cumulative total, its share. */
    private record Sample(long nanos, long totalMicros, double share) {
    }

    /** The last reading of each pressure file, keyed by the file's resolved path. */
    private final Map<Path, Sample> samples = new HashMap<>();

    /** The root to read under and the CPU-load source. */
    CpuPressure(final Path root, final DoubleSupplier load) {
        this.root = root;
        this.load = load;
    }

    /** Reads this machine. */
    public static CpuPressure ofThisMachine() {
        return new CpuPressure(Path.of("/"), CpuPressure::jvmLoad);
    }

    /**
     * The worst {@code some} share over this process's and every given PID's cgroup, else the
     * machine's, else the JVM's load.
     */
    public synchronized Reading read(final Collection<Long> pids, final long nowNanos) {
        final Set<Path> files = new LinkedHashSet<>();
        // This process's own cgroup is always tracked, before any given PID.
        this.addCgroup(files, "self");
        for (final long pid : pids) {
            this.addCgroup(files, Long.toString(pid));
        }

        final Path system = this.root.resolve("proc/pressure/cpu");
        final Set<Path> kept = new LinkedHashSet<>(files);
        kept.add(system);
        // Forgets samples of files no longer tracked, so a returning file starts from its printed
        // rate. The system file's sample is always kept.
        this.samples.keySet().retainAll(kept);

        // -1 marks no readable cgroup file; any readable one, even at 0, wins over the
        // machine-wide file.
        double worst = -1.0;
        for (final Path file : files) {
            worst = Math.max(worst, this.share(file, nowNanos));
        }
        if (worst >= 0.0) {
            return new Reading(Source.CGROUP, worst);
        }

        final double machine = this.share(system, nowNanos);
        if (machine >= 0.0) {
            return new Reading(Source.SYSTEM, machine);
        }

        final double used = this.load.getAsDouble();
        // A load outside 0 to 1, negative or NaN, yields NONE.
        return used >= 0.0 && used <= 1.0 ? new Reading(Source.LOAD, used) : Reading.NONE;
    }

    /** Adds the {@code cpu.pressure} file of a process's v2 cgroup ({@code 0::path} lines only). */
    private void addCgroup(final Set<Path> files, final String pid) {
        final List<String> lines;
        try {
            lines = Files.readAllLines(this.root.resolve("proc").resolve(pid).resolve("cgroup"));
        } catch (final IOException | RuntimeException ex) {
            return;
        }

        for (final String line : lines) {
            // Only the cgroup v2 unified line has the 0:: prefix; v1 controller lines are skipped.
            if (!line.startsWith("0::")) {
                continue;
            }
            String path = line.substring(3).strip();
            // Leading slashes are stripped so the path resolves under the root instead of
            // replacing it.
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            final Path cgroup = this.root.resolve("sys/fs/cgroup").normalize();
            final Path file = (path.isEmpty() ? cgroup : cgroup.resolve(path)).resolve("cpu.pressure").normalize();
            // After normalising, a path climbing out of the cgroup tree with .. is not tracked.
            if (file.startsWith(cgroup)) {
                files.add(file);
            }
        }
    }

    /** One pressure file's recent {@code some} share, or {@code -1.0} when it cannot be read. */
    private double share(final Path file, final long nowNanos) {
        double avg10 = -1.0;
        long total = -1L;
        try {
            for (final String line : Files.readAllLines(file)) {
                if (!line.startsWith("some ")) {
                    continue;
                }
                for (final String field : line.substring(5).strip().split("\\s+")) {
                    if (field.startsWith("avg10=")) {
                        // avg10 is a percentage, e.g. avg10=12.50 gives 0.125.
                        avg10 = Double.parseDouble(field.substring(6)) / 100.0;
                    }
                    if (field.startsWith("total=")) {
                        // total counts stalled time cumulatively in microseconds.
                        total = Long.parseLong(field.substring(6));
                    }
                }
            }
        } catch (final IOException | RuntimeException ex) {
            return -1.0;
        }
        // A file with neither field gives no reading, so the caller falls back.
        if (avg10 < 0.0 && total < 0) {
            return -1.0;
        }

        final Sample prior = this.samples.get(file);
        if (prior != null && total >= 0) {
            final long span = nowNanos - prior.nanos();
            if (span < MIN_SPAN_NANOS) {
                // Too quick to differentiate: hold the last reading.
                return prior.share() >= 0.0 ? prior.share() : Math.max(0.0, avg10);
            }
            if (span <= STALE_NANOS && total >= prior.totalMicros()) {
                // Microseconds times 1000 over nanoseconds is the stalled share, e.g. 150,000 µs
                // over 1e9 ns is 0.15. Capped at 1.
                final double share = Math.min(1.0, (total - prior.totalMicros()) * 1_000.0 / span);
                this.samples.put(file, new Sample(nowNanos, total, share));
                return share;
            }
            // Too stale to average, or the counter has reset: adopt the printed rate.
        }

        // With only total known, the first reading is 0 and just sets the baseline for the next
        // poll.
        final double share = Math.max(0.0, Math.min(1.0, avg10));
        this.samples.put(file, new Sample(nowNanos, total, share));
        return share;
    }

    /** The JVM's reported CPU load, or {@code -1.0} when unavailable. */
    private static double jvmLoad() {
        try {
            // Only the com.sun bean reports CPU load; other beans yield no reading.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof final OperatingSystemMXBean os) {
                return os.getCpuLoad();
            }
        } catch (final RuntimeException | LinkageError ex) {
            // unavailable here: report no reading
        }
        return -1.0;
    }
}
