// Stand-in for Minecraft's ResourceManager (the host has no resource packs beyond the classpath).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    ResourceManager EMPTY = new ResourceManager() {
    };
}
