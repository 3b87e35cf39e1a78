// Stand-in for Minecraft's PacketListener.
package net.minecraft.network.protocol;

public interface PacketListener {
}
