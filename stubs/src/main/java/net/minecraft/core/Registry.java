// Stand-in for Minecraft's Registry: id <-> value, filled by DeferredRegister at registration.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T getValue(Identifier id);

    Identifier getKey(T value);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Set<Identifier> keySet();

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    default boolean containsKey(Identifier id) {
        return getValue(id) != null;
    }
}
