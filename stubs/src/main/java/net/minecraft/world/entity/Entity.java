// Stand-in for Minecraft's Entity: a thing in a level with an id and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    public int tickCount;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    /** One game tick of this entity in its level. */
    public void tick() {
        tickCount++;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public net.minecraft.world.phys.Vec3 position() {
        return new net.minecraft.world.phys.Vec3(x, y, z);
    }

    public net.minecraft.core.BlockPos blockPosition() {
        return net.minecraft.core.BlockPos.containing(x, y, z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(net.minecraft.world.phys.Vec3 point) {
        return distanceToSqr(point.x(), point.y(), point.z());
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /**
     * Always false here, even for an entity Minecraft would mark removed after discard or death.
     */
    public boolean isRemoved() {
        return false;
    }

    public abstract Component getName();

    public String getScoreboardName() {
        return getName().getString();
    }

    /**
     * Always null in this stub, where Minecraft gives the server of the entity's level on the
     * server side.
     */
    public MinecraftServer getServer() {
        return null;
    }

    public boolean hasPermissions(int level) {
        return false;
    }
}
