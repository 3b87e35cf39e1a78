// Stand-in for Minecraft's SubmitNodeStorage: keeps what renderers submit, by order, with the vertices each custom geometry writes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One vertex as written: position as given (after the consumer's pose transform), colour as ARGB. */
    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float normalX, float normalY, float normalZ) {
    }

    /** Custom geometry: its order, render type, the pose it was submitted at, and what it wrote. */
    public record Geometry(int order, RenderType renderType, Matrix4f pose, List<Vertex> vertices) {
    }

    public record Text(int order, Matrix4f pose, float x, float y, String text, boolean dropShadow,
                       Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                       int outlineColor) {
    }

    private final List<Geometry> geometry = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        submitGeometry(0, poseStack, renderType, renderer);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                           int outlineColor) {
        submitText(0, poseStack, x, y, text, dropShadow, displayMode, lightCoords, color, backgroundColor, outlineColor);
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new OrderedSubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
                submitGeometry(order, poseStack, renderType, renderer);
            }

            @Override
            public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                                   Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                                   int outlineColor) {
                SubmitNodeStorage.this.submitText(order, poseStack, x, y, text, dropShadow, displayMode, lightCoords,
                        color, backgroundColor, outlineColor);
            }
        };
    }

    /** The geometry runs at once, with a copy of the pose it was submitted at. */
    private void submitGeometry(int order, PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = poseStack.last().copy();
        List<Vertex> vertices = new ArrayList<>();
        // The renderer is called here, during submission, and writes into a list. Minecraft's
        // storage instead keeps the renderer with its pose and calls it only when the collected
        // features are rendered, writing into a buffer for the render type.
        renderer.render(pose, new Recorder(vertices));
        geometry.add(new Geometry(order, renderType, new Matrix4f(pose.pose()), Collections.unmodifiableList(vertices)));
    }

    private void submitText(int order, PoseStack poseStack, float x, float y, FormattedCharSequence text,
                            boolean dropShadow, Font.DisplayMode displayMode, int lightCoords, int color,
                            int backgroundColor, int outlineColor) {
        texts.add(new Text(order, new Matrix4f(poseStack.last().pose()), x, y, text.text(), dropShadow, displayMode,
                lightCoords, color, backgroundColor, outlineColor));
    }

    /** Everything submitted as custom geometry, in submission order. */
    public List<Geometry> geometry() {
        return Collections.unmodifiableList(geometry);
    }

    public List<Text> texts() {
        return Collections.unmodifiableList(texts);
    }

    public void clear() {
        geometry.clear();
        texts.clear();
    }

    /** Collects one submission's vertices; a setter before the first vertex is an error, as with a real builder. */
    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices;
        private float x, y, z, u, v, nx, ny, nz;
        private int color, overlay, light;

        Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Attributes left unset keep these defaults here: opaque white, and zero for UV,
            // overlay, light and normal. Minecraft's BufferBuilder instead rejects a vertex whose
            // format elements were not all set.
            color = 0xFFFFFFFF;
            u = v = nx = ny = nz = 0.0F;
            overlay = light = 0;
            vertices.add(snapshot());
            return this;
        }

        private Vertex snapshot() {
            return new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        /** Rewrites the current vertex with the attribute just set. */
        private VertexConsumer update() {
            if (vertices.isEmpty()) throw new IllegalStateException("a vertex attribute was set before addVertex");
            vertices.set(vertices.size() - 1, snapshot());
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
            return update();
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return update();
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            overlay = (v & 0xFFFF) << 16 | (u & 0xFFFF);
            return update();
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            light = (v & 0xFFFF) << 16 | (u & 0xFFFF);
            return update();
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return update();
        }
    }
}
