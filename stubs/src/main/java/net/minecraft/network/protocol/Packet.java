// Stand-in for Minecraft's Packet.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {
}
