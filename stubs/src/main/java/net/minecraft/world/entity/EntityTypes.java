// Stand-in for Minecraft's EntityTypes.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.parrot.Parrot;

public final class EntityTypes {
    /**
     * These types are created but never registered.
     */
    public static final EntityType<Parrot> PARROT = new EntityType<>("parrot", Parrot::new);
    public static final EntityType<Allay> ALLAY = new EntityType<>("allay", Allay::new);

    private EntityTypes() {
    }
}
