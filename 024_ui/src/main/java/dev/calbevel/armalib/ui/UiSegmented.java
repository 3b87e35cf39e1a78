/*
 * Draws a row of equal-width option cells and turns clicks and left/right arrow keys into an
 * option index passed to the caller's consumer. The current index is read from the supplier on
 * every click, key press, draw and narration, so what the supplier returns must change inside the
 * consumer for the choice to show. widthFor gives a width that fits the widest label in every
 * cell. onClick and drawing both split the width, minus a one-pixel rim on each side, evenly among
 * the options.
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
 * A segmented control: a row of mutually exclusive options, the active one raised on the surface.
 *
 * <p>Usage: {@code UiSegmented.widthFor(labels, padding)} sizes the widget, then
 * {@code new UiSegmented(theme, x, y, width, height, name, labels, () -> choice, i -> choice = i)}.
 * The widget only draws and hands choices back; the caller owns the choice state.
 */
public final class UiSegmented extends AbstractWidget {

    private final Theme theme;
    private final List<Component> options;
    private final IntSupplier chosen;
    private final IntConsumer onChoose;

    public UiSegmented(Theme theme, int x, int y, int width, int height, Component name,
                       List<Component> options, IntSupplier chosen, IntConsumer onChoose) {
        super(x, y, width, height, name);
        this.theme = theme;
        this.options = options;
        this.chosen = chosen;
        this.onChoose = onChoose;
    }

    /** The width to give the widget: the labels at even segment width, plus the rim. */
    public static int widthFor(List<Component> options, int padding) {
        int widest = 0;
        for (Component option : options)
            widest = Math.max(widest, Minecraft.getInstance().font.width(option));
        // Example: widest label 30, padding 4, three options gives (30 + 8) * 3 + 2 = 116, the 2
        // being the one-pixel rim at each edge.
        return (widest + padding * 2) * options.size() + 2;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double cell = (double) (getWidth() - 2) / options.size();
        // The click's offset past the left rim, divided by the cell width, is cast to int to get
        // the segment: width 116 with three options makes cells 38 wide, so a click 40 pixels past
        // getX picks index 1.
        int picked = (int) ((mouseX - getX() - 1) / cell);
        // Out-of-range indices and a click on the option already chosen never reach onChoose.
        if (picked >= 0 && picked < options.size() && picked != chosen.getAsInt()) onChoose.accept(picked);
    }

    /** Keyboard: left and right arrows walk from the chosen option, wrapping around. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (!isFocused()) return false;
        int step = key == GLFW.GLFW_KEY_RIGHT ? 1 : key == GLFW.GLFW_KEY_LEFT ? -1 : 0;
        if (step == 0) return super.keyPressed(event);
        // floorMod keeps the wrap non-negative: chosen 0 with step -1 over three options gives 2.
        int next = Math.floorMod(chosen.getAsInt() + step, options.size());
        onChoose.accept(next);
        return true;
    }

    protected void extractWidgetRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        UiDraw.roundRect(g, x, y, w, h, 3.5, theme.surface());
        double cell = (double) (w - 2) / options.size();
        int current = chosen.getAsInt();
        for (int i = 0; i < options.size(); i++) {
            double cx = x + 1 + cell * i;
            // Hover is decided per cell from the mouse x, so only the segment under the cursor is
            // highlighted.
            boolean hovered = isHovered() && mouseX >= cx && mouseX < cx + cell;
            if (i == current)
                UiDraw.roundRect(g, cx, y + 1, cell, h - 2, 2.5, theme.surfaceRaised());
            else if (hovered)
                UiDraw.roundRect(g, cx, y + 1, cell, h - 2, 2.5, 0x22FFFFFF);
            Component option = options.get(i);
            int ink = i == current ? theme.text() : hovered ? theme.tabHoverInk() : theme.muted();
            // The label is centred horizontally in its cell, and (h - 8) / 2 + 1 centres an
            // 8-pixel text line vertically.
            g.text(font, option, (int) Math.round(cx + (cell - font.width(option)) / 2.0),
                    y + (h - 8) / 2 + 1, ink);
        }
        // The accent underline marks keyboard focus, and is left off while the mouse is over the
        // widget.
        if (isFocused() && !isHovered())
            UiDraw.roundRect(g, x, y + h - 1, w, 1.0, 0.5, theme.accent());
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        int current = chosen.getAsInt();
        // An index outside the options, such as -1, narrates an empty component instead of
        // throwing.
        output.add(NarratedElementType.TITLE, Component.translatable("armalib_ui.choice_narration",
                getMessage(), current >= 0 && current < options.size() ? options.get(current) : Component.empty()));
    }
}
