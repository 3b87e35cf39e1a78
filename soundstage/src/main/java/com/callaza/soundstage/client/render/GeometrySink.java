package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where meshed geometry goes, keyed by render type, so geometry builders are written once
 * against this interface.
 */
public interface GeometrySink {
    /** Emits geometry of {@code renderType}, written by {@code body} into the consumer it is handed. */
    void emit(RenderType renderType, Emitter body);

    /** Emits a block state's baked model with the given light and overlay. */
    void emitBlockModel(RenderType renderType, BlockState state, int packedLight, int packedOverlay);

    /**
     * Receives the pose to transform by and the consumer for the render type given to emit.
     */
    @FunctionalInterface
    interface Emitter {
        void accept(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
