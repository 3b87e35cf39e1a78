package dev.calbevel.armalib.platform.registry;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

/**
 * A value registered through a {@link Registrar}.
 *
 * @param <T> the registered value's type
 */
public interface RegistryEntry<T> extends Supplier<T> {

    class_2960 id();

    class_5321<T> key();

    /**
     * register returns entries before commit, so an entry's value may not be bound yet.
     */
    boolean isBound();

    /**
     * The registry holder of the value.
     */
    class_6880<T> holder();
}
