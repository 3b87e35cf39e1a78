/*
 * Adapts the submit collector to the GeometrySink interface, so builders can emit custom geometry
 * and baked block models without knowing the collector. Each emit picks the collector or its
 * ordered layer from the render type's submit order. Block models are turned into a
 * custom-geometry body and so take the same route.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** {@link GeometrySink} factories. */
public final class GeometrySinks {

    private GeometrySinks() {}

    /**
     * Routes through the submit collector. A render type with submit order 0 goes to the
     * collector itself, any other to the collector's ordered variant.
     */
    public static GeometrySink submit(final PoseStack poseStack, final SubmitNodeCollector collector) {
        return new GeometrySink() {
            @Override
            public void emit(final RenderType renderType, final GeometrySink.Emitter body) {
                // Order 0 keeps geometry on the collector itself, and any other value selects the
                // collector's layer for that order; either is then used as an ordered collector
                // for the custom-geometry call.
                final int order = SoundstageRenderTypes.submitOrder(renderType);
                ((OrderedSubmitNodeCollector) (order == 0 ? collector : collector.order(order)))
                        .submitCustomGeometry(poseStack, renderType, body::accept);
            }
            @Override
            public void emitBlockModel(final RenderType type, final BlockState state, final int light, final int overlay) {
                // Passing this sink sends the model's quads through emit above, so they follow the
                // same order routing as other geometry.
                tesselateIntoConsumer(this, type, state, light, overlay);
            }
        };
    }

    /**
     * Emits a block state's baked model through {@code sink}: collects the model's parts with a
     * fixed seed, then puts every side's quads and the unculled quads with the given light and
     * overlay.
     */
    private static void tesselateIntoConsumer(
            final GeometrySink sink,
            final RenderType type,
            final BlockState state,
            final int packedLight,
            final int packedOverlay
    ) {
        final Minecraft client = Minecraft.getInstance();
        final BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state);
        final ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        // The fixed seed makes any random choice of parts repeat on every call, so a given state
        // always yields the same quads.
        model.collectParts(RandomSource.create(42L), parts);

        // One instance carries the light and overlay for every quad the body puts.
        final QuadInstance instance = new QuadInstance();
        instance.setLightCoords(packedLight);
        instance.setOverlayCoords(packedOverlay);
        sink.emit(type, (pose, consumer) -> {
            for (final BlockStateModelPart part : parts) {
                // All six sides are emitted with no culling against neighbours, and the null pass
                // then adds the quads tied to no side.
                for (final Direction side : Direction.values()) {
                    for (final BakedQuad quad : part.getQuads(side)) {
                        consumer.putBakedQuad(pose, quad, instance);
                    }
                }
                for (final BakedQuad quad : part.getQuads(null)) {
                    consumer.putBakedQuad(pose, quad, instance);
                }
            }
        });
    }
}
