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

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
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

    public abstract Component getName();

    public String getScoreboardName() {
        return getName().getString();
    }

    public MinecraftServer getServer() {
        return null;
    }

    public boolean hasPermissions(int level) {
        return false;
    }
}
