// Stand-in for Minecraft's RenderTypes: the vanilla render types, one instance per texture.
package net.minecraft.client.renderer.rendertype;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Only these five render types exist in this stub; Minecraft's RenderTypes defines many more.
 */
public final class RenderTypes {
    private static final RenderType CUTOUT_MOVING_BLOCK = RenderType.create("cutout_moving_block",
            RenderSetup.builder(RenderPipelines.CUTOUT_MOVING_BLOCK)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS).useLightmap().createRenderSetup());
    private static final RenderType TEXT_BACKGROUND = RenderType.create("text_background",
            RenderSetup.builder(RenderPipelines.TEXT_BACKGROUND).useLightmap().sortOnUpload().createRenderSetup());
    private static final Function<Identifier, RenderType> ENTITY_CUTOUT = Util.memoize(texture -> RenderType.create(
            "entity_cutout", RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT).withTexture("Sampler0", texture)
                    .useLightmap().useOverlay().affectsCrumbling().createRenderSetup()));
    private static final Function<Identifier, RenderType> ENTITY_SOLID = Util.memoize(texture -> RenderType.create(
            "entity_solid", RenderSetup.builder(RenderPipelines.ENTITY_SOLID).withTexture("Sampler0", texture)
                    .useLightmap().useOverlay().affectsCrumbling().createRenderSetup()));

    private static final Function<Identifier, RenderType> TEXT = Util.memoize(texture -> RenderType.create(
            "text", RenderSetup.builder(RenderPipelines.TEXT).withTexture("Sampler0", texture).useLightmap()
                    .createRenderSetup()));

    private RenderTypes() {
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    public static RenderType entitySolid(Identifier texture) {
        return ENTITY_SOLID.apply(texture);
    }

    /** Glyphs on the font texture {@code texture}. */
    public static RenderType text(Identifier texture) {
        return TEXT.apply(texture);
    }
}
