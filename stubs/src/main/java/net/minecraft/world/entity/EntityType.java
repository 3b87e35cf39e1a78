// Stand-in for Minecraft's EntityType.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String name;
    private final Function<Level, T> factory;

    public EntityType(String name, Function<Level, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /**
     * The spawn reason is ignored here; only the factory runs.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(level);
    }

    @Override
    public String toString() {
        return name;
    }
}
