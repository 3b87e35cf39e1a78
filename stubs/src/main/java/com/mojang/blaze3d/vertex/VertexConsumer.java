// Stand-in for Minecraft's VertexConsumer: where vertices are written, one attribute setter after addVertex.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    /** The overlay coordinates. */
    VertexConsumer setUv1(int u, int v);

    /** The light coordinates. */
    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(int argb) {
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setLineWidth(float width) {
        return this;
    }

    default VertexConsumer setUv3(float u, float v) {
        return this;
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    /** One whole vertex at once. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    /** A baked quad's four corners, moved by the pose, with the instance's light and overlay. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f normal = pose.transformNormal(quad.direction().getStepX(), quad.direction().getStepY(),
                quad.direction().getStepZ(), new Vector3f());
        for (int corner = 0; corner < 4; corner++) {
            Vector3f at = pose.pose().transformPosition(quad.position(corner), new Vector3f());
            addVertex(at.x(), at.y(), at.z(), instance.color(), quad.u(corner), quad.v(corner),
                    instance.overlayCoords(), instance.lightCoords(), normal.x(), normal.y(), normal.z());
        }
    }
}
