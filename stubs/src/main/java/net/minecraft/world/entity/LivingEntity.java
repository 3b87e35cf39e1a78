// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    /** What the entity does by itself each tick. */
    public void aiStep() {
    }

    /** A music source nearby started or stopped; most entities don't care. */
    public void setRecordPlayingNearby(net.minecraft.core.BlockPos pos, boolean playing) {
    }
}
