// Stand-in for Minecraft's Gui: opens and closes screens; host side, it draws a frame and lists, clicks and types into the open screen's widgets.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Closes the open screen, if any, then opens {@code screen} at the window's GUI size; null just closes. */
    /** The open screen, or null. */
    public Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(Screen screen) {
        Screen old = minecraft.screen;
        if (old != null && old != screen) old.removed();
        minecraft.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** Host side: one frame of the open screen and the toasts, with the pointer off screen. */
    public void render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (minecraft.screen != null) minecraft.screen.extractRenderState(graphics, -1, -1, 0f);
        minecraft.getToasts().render(graphics);
        lastFrame = graphics;
    }

    private volatile GuiGraphicsExtractor lastFrame = new GuiGraphicsExtractor();

    /** Host side: the text the last {@link #render} drew (screen, then toasts), in order. */
    public List<String> texts() {
        return lastFrame.texts();
    }

    /** Host side: the open screen's widgets, in order; number n in the listing is index n - 1. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        if (minecraft.screen == null) return widgets;
        for (GuiEventListener child : minecraft.screen.children()) {
            if (child instanceof AbstractWidget widget) widgets.add(widget);
        }
        return widgets;
    }

    /** Host side: draws a frame, then lists the open screen's widgets, numbered from 1, with their text. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        if (minecraft.screen == null) {
            lines.add("No screen is open.");
            return lines;
        }
        render();
        lines.add("Screen: " + minecraft.screen.getTitle().getString());
        List<AbstractWidget> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            Class<?> type = widget.getClass();
            while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
            String text = widget.getMessage() == null ? "" : widget.getMessage().getString();
            StringBuilder line = new StringBuilder().append(i + 1).append(". ").append(type.getSimpleName())
                    .append(" \"").append(text).append('"');
            if (widget instanceof EditBox box) line.append(" = \"").append(box.getValue()).append('"');
            if (!widget.isActive()) line.append(" (inactive)");
            line.append(" at ").append(widget.getX()).append(',').append(widget.getY())
                    .append(' ').append(widget.getWidth()).append('x').append(widget.getHeight());
            lines.add(line.toString());
        }
        return lines;
    }

    /** Host side: presses and releases the left button in the middle of widget {@code n} (from 1). */
    public boolean click(int n) {
        render();
        List<AbstractWidget> widgets = widgets();
        if (n < 1 || n > widgets.size()) return false;
        AbstractWidget widget = widgets.get(n - 1);
        return click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    /** Host side: presses and releases the left button at a GUI position; whether something took the click. */
    public boolean click(double x, double y) {
        Screen screen = minecraft.screen;
        if (screen == null) return false;
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        boolean taken = screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return taken;
    }

    /** Host side: focuses text field {@code n} (from 1) and types {@code text} into it; false when n is no text field. */
    public boolean type(int n, String text) {
        List<AbstractWidget> widgets = widgets();
        if (n < 1 || n > widgets.size() || !(widgets.get(n - 1) instanceof EditBox box)) return false;
        minecraft.screen.setFocused(box);
        box.insertText(text);
        return true;
    }
}
