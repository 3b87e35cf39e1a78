// Stand-in for NeoForge's ModList: the mods the host constructed, plus any the host reports as present.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final List<ModContainer> ordered = new CopyOnWriteArrayList<>();
    private final Set<String> present = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId) || present.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<ModContainer> getSortedMods() {
        return List.copyOf(ordered);
    }

    /** Host side: adds a constructed mod. */
    public void add(ModContainer container) {
        if (containers.putIfAbsent(container.getModId(), container) == null) ordered.add(container);
    }

    /** Host side: reports another mod (one the host does not construct) as loaded. */
    public void markPresent(String modId) {
        present.add(modId);
    }
}
