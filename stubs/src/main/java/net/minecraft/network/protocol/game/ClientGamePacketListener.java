// Stand-in for Minecraft's ClientGamePacketListener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

/**
 * This stub declares none of the handler methods that Minecraft's ClientGamePacketListener has.
 */
public interface ClientGamePacketListener extends PacketListener {
}
