// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, int permissionLevel, MinecraftServer server, Entity entity) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * This stub always returns the overworld, whereas Minecraft returns the level the source is
     * in.
     */
    public ServerLevel getLevel() {
        return server.overworld();
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new com.mojang.brigadier.exceptions.CommandSyntaxException("A player is required to run this command here");
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    /**
     * broadcastToOps is ignored here, so operators get no copy of the message.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        source.sendSystemMessage(message.get());
    }

    /**
     * The failure is prefixed with [error] instead of getting Minecraft's red styling.
     */
    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.literal("[error] ").append(message));
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}
