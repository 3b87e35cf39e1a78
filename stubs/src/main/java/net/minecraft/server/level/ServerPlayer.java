// Stand-in for Minecraft's ServerPlayer: a joined player with a connection and a permission level.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final java.util.List<Component> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, int permissionLevel) {
        super(level, uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    private volatile ClientInformation clientInformation = ClientInformation.createDefault();
    private volatile boolean disconnected;

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /** Host side: what the player's client reported (its language among it). */
    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relatives,
                              float yaw, float pitch, boolean resetCamera) {
        // The relative flags are ignored in this stub, so x, y, z, yaw and pitch are always taken
        // as absolute; Minecraft adds the flagged values to the current ones.
        setLevel(level);
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        return true;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        server.onPlayerMessage(this, message);
    }

    /** The source of the commands this player types: their permission level, feedback to them. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, permissionLevel, server, this);
    }

    /** What this player has been told, oldest first. */
    public java.util.List<Component> messages() {
        return messages;
    }
}
