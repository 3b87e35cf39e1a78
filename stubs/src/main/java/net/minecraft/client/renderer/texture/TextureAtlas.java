// Stand-in for Minecraft's TextureAtlas: sprites laid out on a grid; the host has no art, so each sprite is a blank cell given out on first request.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /** Cells per side: 64 by 64 sprites of one size. */
    private static final int CELLS = 64;

    private final Map<Identifier, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();
    private final AtomicInteger cells = new AtomicInteger();

    /** The same sprite every time for one name; the cells fill row by row in the order names are asked for. */
    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, id -> {
            int cell = cells.getAndIncrement() % (CELLS * CELLS);
            float u0 = (cell % CELLS) / (float) CELLS;
            float v0 = (cell / CELLS) / (float) CELLS;
            return new TextureAtlasSprite(u0, u0 + 1.0F / CELLS, v0, v0 + 1.0F / CELLS);
        });
    }
}
