// Stand-in for Minecraft's special model renderer types: the host keeps what was registered and bakes a type on demand.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class SpecialModelRenderers {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> types = new LinkedHashMap<>();

    /** Host side: the types RegisterSpecialModelRendererEvent collected. */
    public synchronized void register(Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> registered) {
        types.putAll(registered);
    }

    public synchronized Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> types() {
        return Map.copyOf(types);
    }

    /**
     * The renderer of type {@code id}, decoded from the fields an item model would give it (an empty map leaves each
     * at its default) and baked.
     */
    public SpecialModelRenderer<?> bake(Identifier id, Map<String, Tag> fields) {
        MapCodec<? extends SpecialModelRenderer.Unbaked> codec;
        synchronized (this) {
            codec = types.get(id);
        }
        if (codec == null) throw new IllegalArgumentException("No special model renderer " + id);
        SpecialModelRenderer.Unbaked<?> unbaked = codec.decode(NbtOps.INSTANCE, fields).getOrThrow();
        return unbaked.bake(SpecialModelRenderer.BakingContext.EMPTY);
    }

    /** Draws {@code stack} with the renderer as an item model would: at the origin, lit fully, without overlay. */
    public <T> void submit(SpecialModelRenderer<T> renderer, ItemStack stack, SubmitNodeStorage into) {
        renderer.submit(renderer.extractArgument(stack), new PoseStack(), into, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, false, 0);
    }
}
