package com.callaza.soundstage.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Fires the primary click a shortcut stands in for, routed through the screen
 * so the shortcut takes the same code path as its on-screen control.
 */
public final class ScreenInput {
    private ScreenInput() {}

    /** Synthesises a primary click at the given point. */
    public static boolean click(Screen screen, double x, double y) {
        // Always the left button, so the shortcut reaches the same handler as a pointer click.
        return screen.mouseClicked(new MouseButtonEvent(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT), false);
    }
}
