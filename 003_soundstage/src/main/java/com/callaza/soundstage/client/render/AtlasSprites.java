/*
 * Wraps geometry emitters so their UVs land on atlas sprites. The white() and cone() methods each
 * return an emitter that looks up its sprite when it runs. That emitter then hands the body a
 * MappedUv wrapper around the real consumer. The wrapper forwards every vertex attribute unchanged
 * except texture coordinates, which it maps to u0 + u*du and v0 + v*dv. CUTOUT is the no-cull
 * cutout render type built for use with these sprites.
 */
package com.callaza.soundstage.client.render;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;

/** Atlas-backed sprites for surfaces that are intentionally textured, not flat-shaded. */
final class AtlasSprites {

    private AtlasSprites() {
    }

    static final class_1921 CUTOUT = SoundstageRenderTypes.cutoutNoCull(class_1059.field_5275);
    private static final class_2960 WHITE = class_2960.method_60655("soundstage", "block/white");
    private static final class_2960 CONE = class_2960.method_60655("soundstage", "block/subwoofer_cone");

    private static class_1058 sprite(class_2960 id) {
        return class_310.method_1551().method_72703().method_73025(class_2960.method_60656("blocks")).method_4608(id);
    }

    /** Maps every UV the body emits to the center of the white sprite. */
    static GeometrySink.Emitter white(GeometrySink.Emitter body) {
        return (pose, consumer) -> {
            class_1058 white = sprite(WHITE);
            // With du and dv set to 0, any incoming UV collapses to the sprite's center; for
            // example, u=0.3 becomes center + 0.3*0.
            body.accept(pose, new MappedUv(consumer,
                    (white.method_4594() + white.method_4577()) / 2f,
                    (white.method_4593() + white.method_4575()) / 2f, 0f, 0f));
        };
    }

    /** Maps the body's 0..1 UVs across the whole cone sprite. */
    static GeometrySink.Emitter cone(GeometrySink.Emitter body) {
        return (pose, consumer) -> {
            class_1058 cone = sprite(CONE);
            // du and dv span the sprite, so UV (0,0) lands on its minimum corner, (1,1) on its
            // maximum and 0.5 on the midpoint.
            body.accept(pose, new MappedUv(consumer, cone.method_4594(), cone.method_4593(),
                    cone.method_4577() - cone.method_4594(), cone.method_4575() - cone.method_4593()));
        };
    }

    /**
     * Each setter returns this rather than the delegate's result, so chained calls stay on the
     * wrapper and later UVs are still mapped.
     */
    private record MappedUv(class_4588 delegate, float u0, float v0, float du, float dv) implements class_4588 {
        public class_4588 method_39415(int argb) {
            // Alpha comes from the top byte through an unsigned shift, then the channels go
            // through the four-int color setter.
            return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        public class_4588 method_75298(float width) {
            delegate.method_75298(width);
            return this;
        }

        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            delegate.method_1336(red, green, blue, alpha);
            return this;
        }

        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u0 + u * du, v0 + v * dv);
            return this;
        }

        public class_4588 method_60796(int u1, int v1) {
            delegate.method_60796(u1, v1);
            return this;
        }

        public class_4588 method_22921(int u2, int v2) {
            delegate.method_22921(u2, v2);
            return this;
        }

        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        public void method_23919(float x, float y, float z, int color, float u, float v,
                                 int overlay, int light, float normalX, float normalY, float normalZ) {
            // The bulk vertex path maps u and v the same way as the single UV setter.
            delegate.method_23919(x, y, z, color, u0 + u * du, v0 + v * dv, overlay, light, normalX, normalY, normalZ);
        }
    }
}
