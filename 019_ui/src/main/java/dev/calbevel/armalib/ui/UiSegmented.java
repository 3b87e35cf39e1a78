/*
 * Draws a row of equal-width option cells and reports picks through a callback. The selected index
 * is read from the `chosen` supplier on every click, key press, frame and narration, so the owner
 * keeps the state and the widget stores none. Clicks, arrow keys and drawing all split the width,
 * minus a 1 px inset on each side, into `options.size()` cells, so hit-testing lines up with what
 * is drawn.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A segmented switch: one row of equal cells with a raised chip behind the
 * active one. Keyboard: arrows step the selection while focused.
 */
public final class UiSegmented extends AbstractWidget {

    private final Theme theme;
    private final List<Component> options;
    private final IntSupplier chosen;
    private final IntConsumer onChoose;

    public UiSegmented(Theme theme, int x, int y, int w, int h, Component narration,
                        List<Component> options, IntSupplier chosen, IntConsumer onChoose) {
        super(x, y, w, h, narration);
        this.theme = theme;
        this.options = options;
        this.chosen = chosen;
        this.onChoose = onChoose;
    }

    /** Total width for the given labels at {@code padding} px each side, 1 px track inset included. */
    public static int widthFor(List<Component> options, int padding) {
        int widest = 0;
        for (Component option : options) widest = Math.max(widest, Minecraft.m_91087_().f_91062_.m_92852_(option));
        // Every cell is sized to the widest label. For example, a widest label of 30 px, padding 4
        // and three options give (30 + 8) * 3 + 2 = 116.
        return (widest + padding * 2) * options.size() + 2;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // With width 116 and three options, each cell is 38 px. A click 40 px from the left edge
        // gives (40 - 1) / 38 ≈ 1.03, which is index 1. The int cast truncates toward zero, so a
        // click on the left inset also maps to cell 0.
        double cell = (m_5711_() - 2) / (double) options.size();
        int index = (int) ((mouseX - m_252754_() - 1) / cell);
        // Clicking the active cell fires nothing.
        if (index >= 0 && index < options.size() && index != chosen.getAsInt()) onChoose.accept(index);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        int step = keyCode == 262 ? 1 : keyCode == 263 ? -1 : 0; // GLFW right / left arrow
        if (step == 0) return super.m_7933_(keyCode, scanCode, modifiers);
        int count = options.size();
        // `floorMod` wraps the selection at both ends. With three options, left from 0 gives 2 and
        // right from 2 gives 0.
        onChoose.accept(Math.floorMod(chosen.getAsInt() + step, count));
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);
        Font font = Minecraft.m_91087_().f_91062_;
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        UiDraw.roundRect(g, x, y, w, h, 3.5, theme.surface());

        double cell = (w - 2) / (double) options.size();
        int current = chosen.getAsInt();
        for (int i = 0; i < options.size(); i++) {
            double cx = x + 1 + cell * i;
            boolean hovered = m_274382_() && mouseX >= cx && mouseX < cx + cell;
            if (i == current) UiDraw.roundRect(g, cx, y + 1, cell, h - 2, 2.5, theme.surfaceRaised());
            else if (hovered) UiDraw.roundRect(g, cx, y + 1, cell, h - 2, 2.5, 0x22FFFFFF);
            Component option = options.get(i);
            int ink = i == current ? theme.text() : hovered ? theme.tabHoverInk() : theme.muted();
            // The label is centred in its cell and rounded to whole pixels.
            g.text(font, option, (int) Math.round(cx + (cell - font.m_92852_(option)) / 2.0),
                    y + (h - 8) / 2 + 1, ink);
        }
        // The accent underline shows keyboard focus only while the mouse is not over the widget.
        if (m_93696_() && !m_274382_()) UiDraw.roundRect(g, x, y + h - 1, w, 1, 0.5, theme.accent());
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        int current = chosen.getAsInt();
        // An out-of-range index is narrated as an empty component.
        Component selected = current >= 0 && current < options.size() ? options.get(current) : Component.m_237119_();
        output.m_169146_(NarratedElementType.TITLE,
                Component.m_237110_("armalib_ui.choice_narration", m_6035_(), selected));
    }
}
