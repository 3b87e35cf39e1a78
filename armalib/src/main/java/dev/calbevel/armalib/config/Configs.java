package dev.calbevel.armalib.config;

import dev.calbevel.armalib.config.client.ConfigScreens;
import dev.calbevel.armalib.core.config.AonFileStorage;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** The host's config registry. */
public final class Configs {

    /**
     * The three maps are kept in step under the class lock. Insertion order gives registration
     * order to mods(), specs() and all().
     */
    private static final Map<String, List<ConfigSpec>> BY_MOD = new LinkedHashMap<>();
    private static final Map<String, ConfigSpec> BY_NAME = new LinkedHashMap<>();
    private static final Map<ConfigSpec, String> OWNER = new LinkedHashMap<>();

    private Configs() {}

    /**
     * Registers a config for a mod and loads it, creating it with its defaults if absent.
     * A {@link Scope#CLIENT CLIENT} config is only loaded on the client; {@link Scope#SERVER SERVER}
     * configs are synced to players.
     */
    public static synchronized ConfigSpec register(String modId, ConfigSpec spec) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(spec, "spec");

        // Names are unique across all mods, since sync payloads and byName look configs up by name
        // alone.
        if (BY_NAME.containsKey(spec.name())) {
            throw new IllegalStateException("a config named '" + spec.name() + "' is already registered, by "
                    + OWNER.get(BY_NAME.get(spec.name())));
        }
        BY_NAME.put(spec.name(), spec);
        OWNER.put(spec, modId);
        // Checked before the add, so ConfigScreens.offer runs once per mod, on its first config.
        boolean firstForMod = !BY_MOD.containsKey(modId);
        BY_MOD.computeIfAbsent(modId, k -> new ArrayList<>()).add(spec);

        // A CLIENT config is neither loaded nor otherwise touched when Platform.isClient() is
        // false. Every other scope loads on both sides.
        if (spec.scope() != Scope.CLIENT || Platform.isClient()) {
            load(spec);
        }
        if (spec.scope() == Scope.SERVER) {
            ConfigSync.watch(spec);
        }
        // Config screens only exist on the client.
        if (firstForMod && Platform.isClient()) {
            ConfigScreens.offer(modId);
        }
        return spec;
    }

    /** Re-reads a single config from disk. */
    public static ConfigSpec.LoadReport reload(ConfigSpec spec) {
        // Reloading a SERVER config does not push values to players; only save does.
        requireRegistered(spec);
        return load(spec);
    }

    /** Loads the config, logging when its file was created. */
    private static ConfigSpec.LoadReport load(ConfigSpec spec) {
        ConfigSpec.LoadReport report = spec.load(storage(spec), ArmaConfig.LOGGER::warn);
        if (report.created()) {
            ArmaConfig.LOGGER.info("Created config {} with its defaults", file(spec));
        }
        return report;
    }

    /** Writes the current in-memory values. */
    public static void save(ConfigSpec spec) throws IOException {
        requireRegistered(spec);
        // If writing throws, the sync below is skipped.
        spec.save(storage(spec));
        if (spec.scope() == Scope.SERVER) {
            // Push the new values to connected players.
            ConfigSync.sendToAll(spec);
        }
    }

    /** The file this config is stored in. */
    public static Path file(ConfigSpec spec) {
        return storage(spec).file();
    }

    private static AonFileStorage storage(ConfigSpec spec) {
        // Storage is built anew on every call from the platform config directory.
        return AonFileStorage.in(Platform.configDirectory(), spec);
    }

    /** The configs registered by a given mod. */
    public static synchronized List<ConfigSpec> specs(String modId) {
        // Returns a copy, so callers cannot change the registry or need the lock to iterate.
        return List.copyOf(BY_MOD.getOrDefault(modId, List.of()));
    }

    /** The IDs of mods that have at least one config registered. */
    public static synchronized Set<String> mods() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(BY_MOD.keySet()));
    }

    /** The config whose {@link ConfigSpec#name() name} matches, or {@code null} if there is none. */
    public static synchronized ConfigSpec byName(String name) {
        return BY_NAME.get(name);
    }

    /** Every registered spec. */
    public static synchronized List<ConfigSpec> all() {
        return List.copyOf(BY_NAME.values());
    }

    /** The mod id that added this spec, or {@code null} if unknown. */
    public static synchronized String owner(ConfigSpec spec) {
        return OWNER.get(spec);
    }

    private static synchronized void requireRegistered(ConfigSpec spec) {
        // An identity check: a different spec object with a registered name still counts as
        // unregistered.
        if (BY_NAME.get(spec.name()) != spec) {
            throw new IllegalStateException(spec.name() + " is not registered; call Configs.register first");
        }
    }
}
