package com.callaza.soundstage.client.render;

import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_776;

/**
 * Factories for {@link GeometrySink}s.
 */
public final class GeometrySinks {

    private GeometrySinks() {
    }

    /**
     * Everything submits per call against the current pose.
     */
    public static GeometrySink immediate(final class_4587 poseStack, final class_4597 buffers) {
        return new GeometrySink() {
            @Override
            public void emit(final class_1921 type, final Emitter body) {
                // The pose and buffer are read at each emit, so a pose pushed between calls
                // applies to later geometry.
                body.accept(poseStack.method_23760(), buffers.getBuffer(type));
            }

            @Override
            public void emitBlockModel(final class_1921 type, final class_2680 state, final int light,
                    final int overlay) {
                // Passing this sink routes the block geometry through its own emit.
                tesselateIntoConsumer(this, type, state, light, overlay);
            }
        };
    }

    // --- Block models tesselate through the block renderer into whatever consumer this sink emits into -------------

    /**
     * Tesselate the block model for {@code state} into the buffer {@code sink} emits for {@code type}.
     */
    private static void tesselateIntoConsumer(final GeometrySink sink, final class_1921 type, final class_2680 state,
            final int light, final int overlay) {
        final class_776 blockRenderer = class_310.method_1551().method_1541();
        final class_1087 model = blockRenderer.method_3349(state);
        // The model is looked up outside the body; the body tesselates into whatever consumer the
        // sink supplies.
        sink.emit(type, (pose, consumer) -> blockRenderer.method_3350().method_3367(
                pose, consumer, state, model, 1F, 1F, 1F, light, overlay));
    }
}
