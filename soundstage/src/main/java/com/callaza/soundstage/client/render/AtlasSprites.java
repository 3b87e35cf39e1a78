/*
 * Looks up sprites on the block atlas and wraps geometry emitters so that the texture coordinates
 * they write land on a chosen sprite. white() and cone() each return an emitter that, when run,
 * fetches its sprite and hands the wrapped body a MappedUv instead of the real consumer. MappedUv
 * forwards every vertex attribute to its delegate and changes only texture coordinates, which it
 * scales by du and dv and offsets by u0 and v0. CUTOUT is a render type sampling the same block
 * atlas.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Shared atlas-sprite lookups for the block emitters. */
final class AtlasSprites {

    private AtlasSprites() {
    }

    /** Cutout render type without culling, sampling the block atlas. */
    static final RenderType CUTOUT = SoundstageRenderTypes.cutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("soundstage", "block/white");

    private static final Identifier CONE = Identifier.fromNamespaceAndPath("soundstage", "block/subwoofer_cone");

    /**
     * Resolves through the atlas manager on every call; getAtlasOrThrow throws if no "blocks"
     * atlas is registered.
     */
    static TextureAtlasSprite sprite(Identifier id) {
        return Minecraft.getInstance()
                .getAtlasManager()
                .getAtlasOrThrow(Identifier.withDefaultNamespace("blocks"))
                .getSprite(id);
    }

    /** Remaps a solid part's UVs onto the middle of the white sprite. */
    static GeometrySink.Emitter white(GeometrySink.Emitter body) {
        return (pose, consumer) -> {
            // The sprite is fetched each time the emitter runs, not when the wrapper is built.
            TextureAtlasSprite white = sprite(WHITE);
            // With du and dv both zero every UV collapses to the sprite's centre: if U0 is 0.25
            // and U1 is 0.26, any setUv(u, v) writes u = 0.255.
            body.accept(pose, new MappedUv(consumer,
                    (white.getU0() + white.getU1()) / 2,
                    (white.getV0() + white.getV1()) / 2,
                    0, 0));
        };
    }

    /** Remaps a part's [0,1] UVs onto the cone sprite. */
    static GeometrySink.Emitter cone(GeometrySink.Emitter body) {
        return (pose, consumer) -> {
            TextureAtlasSprite cone = sprite(CONE);
            // With U0 0.5 and U1 0.625, du is 0.125, so a part's u of 0.5 becomes 0.5 + 0.5 ×
            // 0.125 = 0.5625.
            body.accept(pose, new MappedUv(consumer,
                    cone.getU0(), cone.getV0(),
                    cone.getU1() - cone.getU0(),
                    cone.getV1() - cone.getV0()));
        };
    }

    /** Maps a [0,1] UV into a sub-rectangle of the atlas. */
    private record MappedUv(VertexConsumer delegate, float u0, float v0, float du, float dv) implements VertexConsumer {
        @Override
        public VertexConsumer setColor(int argb) {
            // Alpha is the top byte, taken with an unsigned shift so it stays in 0–255, followed
            // by red, green and blue; the result goes through the four-int overload.
            return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            delegate.setLineWidth(width);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            delegate.setUv3(u, v);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // The eleven-argument addVertex applies the same formula, so both ways of emitting a
            // vertex land on the sprite.
            delegate.setUv(u0 + u * du, v0 + v * dv);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u1, int v1) {
            delegate.setUv1(u1, v1);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u2, int v2) {
            delegate.setUv2(u2, v2);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            // Only u and v are remapped; position, colour, overlay, light and normal pass through
            // unchanged.
            delegate.addVertex(x, y, z, color, u0 + u * du, v0 + v * dv, overlay, light, normalX, normalY, normalZ);
        }
    }
}
