// Stand-in for Minecraft's SubmitNodeCollector: the order-0 collector, and the later orders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /** The collector for draws made after order 0; higher orders draw later. */
    OrderedSubmitNodeCollector order(int order);

    /** Writes custom geometry with the pose it was submitted at. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
