// Stand-in for Minecraft's TextRenderable: one piece of prepared text (a glyph or a background panel) and how it is drawn.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

public interface TextRenderable {
    /** Writes this piece's vertices, placed by {@code pose}. */
    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean seeThrough);

    RenderType renderType(Font.DisplayMode mode);
}
