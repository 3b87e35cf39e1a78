// Stand-in for Minecraft's ToastComponent: the toasts on screen, each drawn with the time since it appeared until it hides.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastComponent {
    private final Minecraft minecraft;
    /** Each visible toast and when it appeared, in ms. */
    private final Map<Toast, Long> visible = new LinkedHashMap<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }

    public synchronized <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : visible.keySet()) {
            if (type.isInstance(toast) && Objects.equals(toast.getToken(), token)) return type.cast(toast);
        }
        return null;
    }

    public synchronized void addToast(Toast toast) {
        visible.put(toast, System.currentTimeMillis());
    }

    /** Host side: draws every toast once and drops those that hide. */
    public synchronized void render(GuiGraphicsExtractor graphics) {
        long now = System.currentTimeMillis();
        List<Toast> done = new ArrayList<>();
        visible.forEach((toast, since) -> {
            if (toast.render(graphics, this, now - since) == Toast.Visibility.HIDE) done.add(toast);
        });
        done.forEach(visible::remove);
    }

    /** Host side: the toasts showing. */
    public synchronized List<Toast> toasts() {
        return List.copyOf(visible.keySet());
    }
}
