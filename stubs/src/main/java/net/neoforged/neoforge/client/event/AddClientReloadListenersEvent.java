// Stand-in for NeoForge's AddClientReloadListenersEvent: collects reload listeners and their ordering.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();
    private final List<Identifier[]> dependencies = new ArrayList<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Duplicate reload listener " + id);
    }

    /** {@code dependent} runs after {@code dependency}. */
    public void addDependency(Identifier dependency, Identifier dependent) {
        dependencies.add(new Identifier[] {dependency, dependent});
    }

    /** Host side: the listeners in run order (the host has no vanilla listeners, so added order). */
    public List<PreparableReloadListener> ordered() {
        return List.copyOf(listeners.values());
    }
}
