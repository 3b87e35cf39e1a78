// Stand-in for Minecraft's Screen: a full-window GUI holding widgets, routing clicks, scrolls and keys to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Escape, as a GLFW key code. */
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opened or resized: takes the client and size, then builds the widgets again. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    /** Builds the widgets again at the current size. */
    protected void rebuildWidgets() {
        init(minecraft, width, height);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** The background, then every widget. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The first child that takes the click gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No mouseDragged exists on this screen, so drags never reach a widget through it, while
        // the real screen forwards left-button drags to the child a click focused.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** The focused child first; an unclaimed Escape closes the screen. */
    public boolean keyPressed(KeyEvent event) {
        // The real screen closes on Escape before asking the focused child and moves focus with
        // Tab and the arrow keys, but here the child comes first and there is no key navigation.
        if (focused != null && focused.keyPressed(event)) return true;
        if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public void tick() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when another screen replaces this one, or it closes. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
