package dev.calbevel.armalib.core.config;

import java.util.List;
import java.util.Objects;

/**
 * One named value of a {@link ConfigSpec}. The local value is what the file holds; a remote value,
 * when a server sent one, takes its place in {@link #get()} until cleared. Both are volatile, since
 * the game reads settings from any thread.
 */
public abstract class Setting<T> {

    /** The result of {@link #parse}: the value if accepted, else why not. */
    public record Parsed<T>(boolean accepted, T value, String problem) {
        static <T> Parsed<T> ok(T value) {
            return new Parsed<>(true, value, null);
        }

        static <T> Parsed<T> refused(String problem) {
            return new Parsed<>(false, null, problem);
        }
    }

    private final List<String> path;
    private final T defaultValue;
    private final List<String> comment;
    private volatile T local;
    private volatile T remote;
    private volatile boolean secret;
    private volatile ConfigSpec spec;

    Setting(List<String> path, T defaultValue, String[] comment) {
        this.path = List.copyOf(path);
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.comment = List.of(comment);
        this.local = defaultValue;
    }

    /** The value in effect: the server's, if it sent one, else this side's own. */
    public T get() {
        T r = remote;
        return r != null ? r : local;
    }

    /** Sets this side's own value in memory; saving the spec persists it. */
    public void set(T value) {
        Parsed<T> parsed = parse(value);
        if (!parsed.accepted()) {
            throw new IllegalArgumentException(pathString() + ": " + parsed.problem());
        }
        setLocal(parsed.value());
    }

    /** This side's own value, whatever the server sent. */
    public T local() {
        return local;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /**
     * Checks a raw value from a file, the wire or the screen: the setting's own type, its
     * {@link #format} text, or for numbers any {@link Number}. Nothing out of the rules gets in.
     */
    public abstract Parsed<T> parse(Object raw);

    /** The text for a value; {@link #parse} takes it back. */
    public abstract String format(T value);

    /** What this setting accepts, in words, for people editing it. */
    public abstract String expected();

    public List<String> comment() {
        return comment;
    }

    /** The sections this setting was defined in, then its key. */
    public List<String> path() {
        return path;
    }

    public String pathString() {
        return String.join(".", path);
    }

    public String key() {
        return path.get(path.size() - 1);
    }

    /** A secret is saved to the file but never synced, and the screen never shows it. */
    public boolean isSecret() {
        return secret;
    }

    public ConfigSpec spec() {
        return spec;
    }

    /** The value as the config tree holds it: Boolean, Long, Double, String or a list of String. */
    Object plain(T value) {
        return value;
    }

    void markSecret() {
        secret = true;
    }

    void bind(ConfigSpec spec) {
        if (this.spec != null) {
            throw new IllegalStateException(pathString() + " already belongs to config " + this.spec.name());
        }
        this.spec = spec;
    }

    /** An equal value keeps the held instance, so readers comparing by reference see no change. */
    void setLocal(T value) {
        if (!value.equals(local)) {
            local = value;
        }
    }

    /** {@code null} drops the override. A value equal to the local one reuses its instance. */
    void setRemote(T value) {
        if (value == null) {
            remote = null;
        } else if (value.equals(local)) {
            remote = local;
        } else if (!value.equals(remote)) {
            remote = value;
        }
    }

    /** Refuses a value of the wrong kind with a problem naming what was expected. */
    Parsed<T> wrongKind(Object raw) {
        return Parsed.refused(raw == null ? "no value; expected " + expected()
                : "'" + raw + "' is not " + expected());
    }
}
