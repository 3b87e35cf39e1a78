// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** What the client showed this player, oldest first. */
    public final java.util.List<Component> chat = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }
}
