/*
 * Shows a row of equal-width option cells and keeps no selection of its own: the current index is
 * read from chosen on every click, key, draw and narration, and any change is only handed to
 * onChoose. Clicks are mapped to a cell by dividing the inner width evenly, and Left/Right step
 * the index with wraparound. The layout reserves a 1-pixel inset on each side, which widthFor,
 * onClick and drawing all share.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A row of options in which exactly one is active.
 *
 * <p>Drawn as one pill split evenly, the active option filled. {@link #chosen} reports the
 * selection and {@link #onChoose} receives the change, so the screen that owns the data decides
 * what changing it means.
 */
public final class UiSegmented extends AbstractWidget {

    private final Theme theme;
    private final List<? extends Component> options;
    private final IntSupplier chosen;
    private final IntConsumer onChoose;

    public UiSegmented(Theme theme, int x, int y, int width, int height, Component message,
                       List<? extends Component> options, IntSupplier chosen, IntConsumer onChoose) {
        super(x, y, width, height, message);
        this.theme = theme;
        this.options = options;
        this.chosen = chosen;
        this.onChoose = onChoose;
    }

    /** The width fitting these options: equal cells as wide as the widest label plus padding. */
    public static int widthFor(List<? extends Component> options, int padding) {
        int widest = 0;
        for (Component option : options) {
            widest = Math.max(widest, Minecraft.getInstance().font.width(option));
        }
        // For example, a widest label of 40, padding 6 and 3 options gives (40 + 12) * 3 + 2 =
        // 158; the extra 2 is the 1-pixel inset on each side.
        return (widest + padding * 2) * options.size() + 2;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        // Removes the left inset, then divides by the cell width. With x 0, width 122 and 3
        // options, each cell is 40 wide, so mouseX 85 gives (85 - 1) / 40 = 2.1, truncated to 2.
        int index = (int) ((mouseX - getX() - 1) / ((double) (getWidth() - 2) / options.size()));
        // A click on the already chosen cell, or past the last cell, calls nothing.
        if (index >= 0 && index < options.size() && index != chosen.getAsInt()) {
            onChoose.accept(index);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (!isFocused()) return false;
        // Right steps the selection forward, Left back, wrapping around.
        int step = keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 0;
        if (step == 0) return super.keyPressed(event);
        // floorMod keeps the result in range when stepping back: chosen 0, step -1 and 3 options
        // give 2. With a single option, onChoose receives the current index again.
        int next = Math.floorMod(chosen.getAsInt() + step, options.size());
        onChoose.accept(next);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float a) {
        UiGraphics g = UiGraphics.of(raw);
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        UiDraw.roundRect(g, x, y, w, h, 3.5, theme.surface());

        double cell = (double) (w - 2) / options.size();
        int current = chosen.getAsInt();
        for (int i = 0; i < options.size(); i++) {
            double cx = x + 1 + cell * i;
            // Hover uses the same fractional cell bounds as onClick, so the lit cell is the one a
            // click would choose.
            boolean lit = isHovered() && mouseX >= cx && mouseX < cx + cell;
            if (i == current) UiDraw.roundRect(g, cx, y + 1, cell, h - 2, 2.5, theme.surfaceRaised());
            else if (lit) {
                UiDraw.roundRect(g, cx, y + 1, cell, h - 2, 2.5, 0x22FFFFFF);
            }
            Component option = options.get(i);
            int ink = i == current ? theme.text() : lit ? theme.tabHoverInk() : theme.muted();
            // Centres each label inside its cell and rounds only at the end, so uneven cell widths
            // don't shift labels.
            g.text(font, option, (int) Math.round(cx + (cell - font.width(option)) / 2), y + (h - 8) / 2 + 1, ink);
        }

        if (isFocused() && !isHovered()) {
            UiDraw.roundRect(g, x, y + h - 1, w, 1, 0.5, theme.accent());
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        int current = chosen.getAsInt();
        // An out-of-range chosen value narrates an empty value instead of failing.
        Component value = current >= 0 && current < options.size() ? options.get(current) : Component.empty();
        output.add(NarratedElementType.TITLE, Component.translatable("armalib_ui.choice_narration", getMessage(), value));
    }
}
