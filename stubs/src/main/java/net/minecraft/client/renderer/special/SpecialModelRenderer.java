// Stand-in for Minecraft's SpecialModelRenderer: an item model drawn by code, from an argument taken off the stack.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    /** What {@link #submit} needs from the stack; null draws nothing. */
    T extractArgument(ItemStack stack);

    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                boolean hasFoil, int outlineColor);

    /** The corners of what is drawn, for the item's bounds. */
    default void getExtents(Consumer<Vector3fc> output) {
    }

    /** The form an item model names by type; baked into a renderer when models load. */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }

    /** What baking may use; the host has nothing to offer but the call. */
    interface BakingContext {
        BakingContext EMPTY = new BakingContext() {
        };
    }
}
