package dev.calbevel.armalib.platform.registry;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Holder;

/**
 * A value registered through a {@link Registrar}.
 *
 * @param <T> the registered value's type
 */
public interface RegistryEntry<T> extends Supplier<T> {

    Identifier id();

    ResourceKey<T> key();

    /**
     * register returns entries before commit, so an entry's value may not be bound yet.
     */
    boolean isBound();

    /**
     * The registry holder of the value.
     */
    Holder<T> holder();
}
