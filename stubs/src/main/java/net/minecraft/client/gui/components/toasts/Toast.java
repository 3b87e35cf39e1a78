// Stand-in for Minecraft's Toast: a card shown in the corner until it says it is done.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();

    enum Visibility {
        SHOW,
        HIDE
    }

    /** Draws the toast {@code timeSinceLastVisible} ms after it appeared, and says whether it stays. */
    Visibility render(GuiGraphicsExtractor graphics, ToastComponent component, long timeSinceLastVisible);

    /** Toasts of one class with equal tokens are the same toast. */
    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }
}
