// Stand-in for Minecraft's MappedRegistry: an insertion-ordered registry.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new java.util.IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        if (byId.containsKey(entry.identifier())) throw new IllegalStateException("duplicate registration " + entry);
        Holder.Reference<T> holder = new Holder.Reference<>(entry, value);
        byId.put(entry.identifier(), holder);
        byValue.put(value, entry.identifier());
        return holder;
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public synchronized Identifier getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return Optional.ofNullable(byId.get(entry.identifier()));
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).toList().iterator();
    }
}
