// Stand-in for NeoForge's DeferredHolder: a registry entry bound when its RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, Identifier id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public boolean isBound() {
        return value != null;
    }

    @Override
    public T get() {
        T bound = value;
        if (bound == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return bound;
    }

    @Override
    public R value() {
        return get();
    }

    /**
     * Bound only by DeferredRegister here, whereas NeoForge's holder looks its value up in the
     * registry itself.
     */
    void bind(T bound) {
        this.value = bound;
    }
}
