// Stand-in for Minecraft's ResourceManager (the host has no resource packs beyond the classpath).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The file at {@code assets/<namespace>/<path>} on the classpath, or empty when there is none. */
    default Optional<Resource> getResource(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        URL url = ResourceManager.class.getClassLoader().getResource(name);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    ResourceManager EMPTY = new ResourceManager() {
    };
}
