// Stand-in for Minecraft's Mob.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistent;

    protected Mob(Level level) {
        super(level, UUID.randomUUID());
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setPersistenceRequired() {
        persistent = true;
    }

    @Override
    public Component getName() {
        // The Java class name, not Minecraft's custom or translated type name.
        return Component.literal(getClass().getSimpleName());
    }
}
