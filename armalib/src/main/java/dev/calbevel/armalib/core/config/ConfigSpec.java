package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.tags.MapTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * A named set of settings stored in one file, {@code <name>.aon}. Values are exchanged as a tree:
 * nested {@code Map<String, Object>} with one map per section and, at the leaves, Boolean, Long,
 * Double, String or a list of String.
 */
public final class ConfigSpec {

    /** What a load did; {@code created} means the file was absent and has been written with defaults. */
    public record LoadReport(boolean created) {}

    /** The name is a file name, so it may not step out of the config directory. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]*");

    private final String name;
    private final Scope scope;
    private final List<Setting<?>> settings;
    private final Map<List<String>, List<String>> sectionComments;

    private ConfigSpec(String name, Scope scope, List<Setting<?>> settings, Map<List<String>, List<String>> sectionComments) {
        this.name = name;
        this.scope = scope;
        this.settings = List.copyOf(settings);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    public static Builder builder(String name, Scope scope) {
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("'" + name + "' is not a usable config name");
        }
        return new Builder(name, Objects.requireNonNull(scope, "scope"));
    }

    public String name() {
        return name;
    }

    public Scope scope() {
        return scope;
    }

    /** In definition order. */
    public List<Setting<?>> settings() {
        return settings;
    }

    /** The values in effect now. Secrets are left out: this tree is what goes over the wire. */
    public Map<String, Object> effectiveTree() {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Setting<?> setting : settings) {
            if (!setting.isSecret()) {
                place(tree, setting.path(), plain(setting, setting.get()));
            }
        }
        return tree;
    }

    /**
     * Takes the server's values as overrides, replacing any earlier ones. A setting the tree leaves
     * out or whose value is refused keeps this side's own value; each refusal and unknown entry
     * gives one line, since mismatches are normal across mod versions.
     */
    public synchronized List<String> applyRemote(Map<String, Object> tree) {
        List<String> refused = new ArrayList<>();
        Map<Setting<?>, Object> accepted = read(tree, refused, true);
        for (Setting<?> setting : settings) {
            setRemote(setting, accepted.get(setting));
        }
        return refused;
    }

    /** Drops every server override, leaving this side's own values in effect. */
    public synchronized void clearRemote() {
        for (Setting<?> setting : settings) {
            setting.setRemote(null);
        }
    }

    /**
     * Reads the file into the local values, or writes it with the defaults when absent. A value
     * that is refused, an unknown entry and a file that cannot be read are told to {@code warn};
     * the settings concerned keep their defaults, and an unreadable file is left for the user to
     * fix rather than overwritten.
     */
    public synchronized LoadReport load(AonFileStorage storage, Consumer<String> warn) {
        MapTag root;
        try {
            root = storage.read();
        } catch (IOException e) {
            warn.accept("Config " + storage.file() + " could not be read (" + e.getMessage() + "); using the defaults");
            settings.forEach(ConfigSpec::reset);
            return new LoadReport(false);
        }
        if (root == null) {
            settings.forEach(ConfigSpec::reset);
            try {
                save(storage);
            } catch (IOException e) {
                warn.accept("Config " + storage.file() + " could not be created: " + e);
                return new LoadReport(false);
            }
            return new LoadReport(true);
        }
        List<String> problems = new ArrayList<>();
        Map<Setting<?>, Object> accepted = read(AonTrees.toTree(root), problems, false);
        for (String problem : problems) {
            warn.accept("Config " + storage.file() + ": " + problem);
        }
        for (Setting<?> setting : settings) {
            if (accepted.containsKey(setting)) {
                setLocal(setting, accepted.get(setting));
            } else {
                reset(setting);
            }
        }
        return new LoadReport(false);
    }

    /** Writes every setting's local value, secrets included, with its comments and what it accepts. */
    public synchronized void save(AonFileStorage storage) throws IOException {
        MapTag root = new MapTag();
        for (Setting<?> setting : settings) {
            MapTag section = root;
            List<String> path = setting.path();
            for (int depth = 1; depth < path.size(); depth++) {
                String key = path.get(depth - 1);
                if (section.get(key) == null) {
                    section.put(key, new MapTag(), sectionComments.getOrDefault(path.subList(0, depth), List.of()));
                }
                section = (MapTag) section.get(key);
            }
            List<String> comment = new ArrayList<>(setting.comment());
            String shown = formatDefault(setting);
            comment.add("Accepts " + setting.expected() + ". Default: " + (shown.isEmpty() ? "empty" : shown));
            section.put(setting.key(), AonTrees.tagOf(plain(setting, setting.local())), comment);
        }
        storage.write(root);
    }

    /**
     * The value each present setting accepts, keyed by setting. Problems are one line per refused
     * value or unknown entry; a local read says what happens instead, while the remote caller words
     * that itself. Remote reads also refuse secrets, which are never taken from a server.
     */
    private Map<Setting<?>, Object> read(Map<String, Object> tree, List<String> problems, boolean remote) {
        Map<List<String>, Setting<?>> byPath = new HashMap<>();
        for (Setting<?> setting : settings) {
            byPath.put(setting.path(), setting);
        }
        Map<Setting<?>, Object> accepted = new IdentityHashMap<>();
        walk(tree, new ArrayList<>(), byPath, accepted, problems, remote);
        return accepted;
    }

    private void walk(Map<?, ?> map, List<String> at, Map<List<String>, Setting<?>> byPath,
                      Map<Setting<?>, Object> accepted, List<String> problems, boolean remote) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            List<String> path = new ArrayList<>(at);
            path.add(String.valueOf(entry.getKey()));
            Setting<?> setting = byPath.get(path);
            if (setting == null) {
                if (entry.getValue() instanceof Map<?, ?> section) {
                    walk(section, path, byPath, accepted, problems, remote);
                } else {
                    problems.add("unknown setting " + String.join(".", path) + (remote ? "" : "; ignored"));
                }
            } else if (remote && setting.isSecret()) {
                problems.add(setting.pathString() + ": a secret is never taken from the server");
            } else {
                Setting.Parsed<?> parsed = setting.parse(entry.getValue());
                if (parsed.accepted()) {
                    accepted.put(setting, parsed.value());
                } else {
                    problems.add(setting.pathString() + ": " + parsed.problem()
                            + (remote ? "" : "; using the default, " + formatDefault(setting)));
                }
            }
        }
    }

    /** Puts a value at a path, making the sections on the way. */
    @SuppressWarnings("unchecked")
    private static void place(Map<String, Object> tree, List<String> path, Object value) {
        Map<String, Object> section = tree;
        for (String key : path.subList(0, path.size() - 1)) {
            Object next = section.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
            if (!(next instanceof Map)) {
                throw new IllegalArgumentException(String.join(".", path) + " is inside the setting " + key);
            }
            section = (Map<String, Object>) next;
        }
        if (section.putIfAbsent(path.get(path.size() - 1), value) != null) {
            throw new IllegalArgumentException(String.join(".", path) + " is defined twice, or is also a section");
        }
    }

    // The helpers below bridge Setting<?> wildcards; each value came from that setting's own parse.

    @SuppressWarnings("unchecked")
    private static <T> Object plain(Setting<T> setting, Object value) {
        return setting.plain((T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void setLocal(Setting<T> setting, Object value) {
        setting.setLocal((T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRemote(Setting<T> setting, Object value) {
        setting.setRemote((T) value);
    }

    private static <T> void reset(Setting<T> setting) {
        setting.setLocal(setting.defaultValue());
    }

    private static <T> String formatDefault(Setting<T> setting) {
        return setting.format(setting.defaultValue());
    }

    /** Collects settings in order; those defined between push and pop belong to that section. */
    public static final class Builder {
        private final String name;
        private final Scope scope;
        private final List<String> section = new ArrayList<>();
        private final List<Setting<?>> settings = new ArrayList<>();
        private final Map<List<String>, List<String>> sectionComments = new HashMap<>();
        /** Also checks, as settings are added, that no two share a path and none sits inside another. */
        private final Map<String, Object> shape = new LinkedHashMap<>();
        private boolean built;

        private Builder(String name, Scope scope) {
            this.name = name;
            this.scope = scope;
        }

        /** Opens a section; a comment given when it is first opened is written above it. */
        public void push(String section, String... comment) {
            open();
            this.section.add(checkKey(section));
            if (comment.length > 0) {
                sectionComments.putIfAbsent(List.copyOf(this.section), List.of(comment));
            }
        }

        public void pop() {
            open();
            if (section.isEmpty()) {
                throw new IllegalStateException("pop() without a push() in config " + name);
            }
            section.remove(section.size() - 1);
        }

        public StringSetting define(String key, String defaultValue, String... comment) {
            return add(new StringSetting(path(key), defaultValue, comment));
        }

        public BooleanSetting define(String key, boolean defaultValue, String... comment) {
            return add(new BooleanSetting(path(key), defaultValue, comment));
        }

        public IntSetting defineInRange(String key, int defaultValue, int min, int max, String... comment) {
            return add(new IntSetting(path(key), defaultValue, min, max, comment));
        }

        public DoubleSetting defineInRange(String key, double defaultValue, double min, double max, String... comment) {
            return add(new DoubleSetting(path(key), defaultValue, min, max, comment));
        }

        public StringListSetting defineList(String key, List<String> defaultValue, String... comment) {
            return add(new StringListSetting(path(key), defaultValue, comment));
        }

        public <E extends Enum<E>> EnumSetting<E> defineEnum(String key, E defaultValue, String... comment) {
            return add(new EnumSetting<>(path(key), defaultValue, comment));
        }

        /** Builds the spec and ties every setting to it. All sections must be popped. */
        public ConfigSpec build() {
            open();
            if (!section.isEmpty()) {
                throw new IllegalStateException("config " + name + " ends inside section " + String.join(".", section));
            }
            built = true;
            ConfigSpec spec = new ConfigSpec(name, scope, settings, sectionComments);
            for (Setting<?> setting : settings) {
                setting.bind(spec);
            }
            return spec;
        }

        private <S extends Setting<?>> S add(S setting) {
            Setting.Parsed<?> parsed = setting.parse(setting.defaultValue());
            if (!parsed.accepted()) {
                throw new IllegalArgumentException("default of " + setting.pathString() + ": " + parsed.problem());
            }
            place(shape, setting.path(), Boolean.TRUE);
            settings.add(setting);
            return setting;
        }

        private List<String> path(String key) {
            open();
            List<String> path = new ArrayList<>(section);
            path.add(checkKey(key));
            return path;
        }

        private void open() {
            if (built) {
                throw new IllegalStateException("config " + name + " is already built");
            }
        }

        /** Keys are joined with dots into paths, so a dot in one would make two paths alike. */
        private static String checkKey(String key) {
            if (key.isEmpty() || key.contains(".")) {
                throw new IllegalArgumentException("'" + key + "' is not a usable key");
            }
            return key;
        }
    }
}
