// Stand-in for Minecraft's AtlasManager: the texture atlases by id; the host has the blocks atlas.
package net.minecraft.client.resources.model.sprite;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = Map.of(
            Identifier.withDefaultNamespace("blocks"), new TextureAtlas());

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("No atlas " + id);
        return atlas;
    }
}
