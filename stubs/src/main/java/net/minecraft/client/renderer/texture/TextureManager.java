// Stand-in for Minecraft's TextureManager: textures by id; an id with nothing registered gets a blank placeholder.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private static final AbstractTexture MISSING = new AbstractTexture() {
    };
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Closes and forgets the texture under {@code id}. */
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        return textures.getOrDefault(id, MISSING);
    }
}
