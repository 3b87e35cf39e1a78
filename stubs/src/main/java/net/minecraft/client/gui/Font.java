// Stand-in for Minecraft's Font: measures text at a fixed 6 px a character (9 px lines) and wraps it, so layout code runs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(text -> CHAR_WIDTH * text.length());

    public int width(String text) {
        return CHAR_WIDTH * text.length();
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Wraps at spaces into lines no wider than {@code maxWidth}; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String head = splitter.plainHeadByWidth(rest, maxWidth, null);
                if (head.length() < rest.length()) {
                    int space = head.lastIndexOf(' ');
                    if (space > 0) head = head.substring(0, space);
                    else if (head.isEmpty()) head = rest.substring(0, 1);
                }
                String line = head;
                lines.add(() -> line);
                rest = rest.substring(head.length()).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** How text in the level is drawn: normally, seen through blocks, or pulled toward the viewer. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** Receives the pieces a prepared text is drawn with, in drawing order. */
    public interface GlyphVisitor {
        void acceptRenderable(TextRenderable renderable);
    }

    /** Text laid out for drawing. */
    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    /** The texture the host's glyphs sit on: a 16 by 16 grid of cells, one per character below 256. */
    public static final Identifier GLYPHS = Identifier.withDefaultNamespace("font/default");

    /**
     * Lays text out from ({@code x}, {@code y}): a panel behind it when {@code backgroundColor} is not 0, then
     * one glyph per character, {@link #CHAR_WIDTH} apart; spaces make a glyph only with {@code includeEmpty}.
     */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
                                    boolean includeEmpty, int backgroundColor) {
        String chars = text.text();
        return visitor -> {
            if (backgroundColor != 0) {
                visitor.acceptRenderable(new Piece(x - 1, y - 1, x + width(chars), y + lineHeight, ' ', backgroundColor, true));
            }
            for (int i = 0; i < chars.length(); i++) {
                char c = chars.charAt(i);
                if (c == ' ' && !includeEmpty) continue;
                float left = x + i * CHAR_WIDTH;
                visitor.acceptRenderable(new Piece(left, y, left + CHAR_WIDTH - 1, y + lineHeight - 1, c, color, false));
            }
        };
    }

    /** A glyph's quad (textured with its character's cell) or a background panel's. */
    private record Piece(float x0, float y0, float x1, float y1, char character, int color, boolean background)
            implements TextRenderable {
        @Override
        public void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean seeThrough) {
            int cell = character < 256 ? character : '?';
            float u0 = (cell % 16) / 16.0F, v0 = (cell / 16) / 16.0F;
            float u1 = u0 + 1 / 16.0F, v1 = v0 + 1 / 16.0F;
            consumer.addVertex(pose, x0, y0, 0).setColor(color).setUv(u0, v0).setLight(packedLight);
            consumer.addVertex(pose, x0, y1, 0).setColor(color).setUv(u0, v1).setLight(packedLight);
            consumer.addVertex(pose, x1, y1, 0).setColor(color).setUv(u1, v1).setLight(packedLight);
            consumer.addVertex(pose, x1, y0, 0).setColor(color).setUv(u1, v0).setLight(packedLight);
        }

        @Override
        public RenderType renderType(DisplayMode mode) {
            return background ? RenderTypes.textBackground() : RenderTypes.text(GLYPHS);
        }
    }
}
