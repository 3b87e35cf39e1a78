package com.callaza.soundstage.client.gui;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * One tab's half of the player panel. A tab owns part of the content area and
 * resolves its shared state off {@link AudioPlayerScreen}.
 */
abstract class ReceiverTab {
    /** The shared dialog palette. */
    static final Theme THEME = ScreenTheme.THEME;

    protected final AudioPlayerScreen screen;
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    ReceiverTab(AudioPlayerScreen screen) {
        this.screen = screen;
    }

    /** Places the tab in the content area; widgets rebuild against these bounds. */
    void init(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Draws tab content on the panel backdrop, under the shared widgets. */
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws over the widgets, so hover tooltips land on top. */
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** The synced metadata changed; tabs that depend on it may rebuild their widgets. */
    void metadataChanged(boolean folderChanged) {
    }

    /** Once a tick, while open. */
    void tick() {
    }

    /** Called when the tab is left. */
    void leaving() {
    }

    /**
     * Returns false by default, so unhandled input passes on to the screen.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    protected Font font() {
        return Minecraft.getInstance().font;
    }

    protected void heading(UiGraphics g, Component label, int left, int top, int right) {
        UiText.heading(g, font(), THEME, label, left, top, right);
    }

    /** A small tinted keycap. Returns the drawn width. */
    protected int chip(UiGraphics g, Component label, int left, int top, int colour) {
        // There are 4 px of padding on each side of the label.
        int w = font().width(label) + 8;
        // The colour's RGB is kept and its alpha is forced to 0x30. Example: 0xFFE0A040 becomes
        // 0x30E0A040.
        UiDraw.roundRect(g, left, top, w, 11, 3, (colour & 0xFFFFFF) | 0x30_000000);
        g.text(font(), label, left + 4, top + 2, colour);
        return w;
    }

    /** A wrapped block of at most {@code maxLines} lines. */
    protected int paragraph(UiGraphics g, Component text, int left, int top, int maxWidth, int maxLines, int colour) {
        return UiText.paragraph(g, font(), text, left, top, maxWidth, maxLines, colour);
    }

    /**
     * The box is half-open: the left and top edges are inside, the right and bottom edges are not.
     */
    protected static boolean inside(double mouseX, double mouseY, double left, double top, double w, double h) {
        return mouseX >= left && mouseX < left + w && mouseY >= top && mouseY < top + h;
    }
}
