/*
 * Opens a panel holding a button, switch, slider, dropdown and segmented control, then drives it
 * through the example host's console clicks and key presses on the client thread. Each control's
 * callback appends to the panel's log, and that log is checked for the exact order of effects.
 * Escape handling is checked too: it closes an open dropdown before the screen.
 */
package dev.calbevel.armalib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.core.ui.Theme;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class UiScreenTest {
    /** One of each control; each callback writes to the log. */
    static final class Panel extends UiScreen {
        /**
         * Callbacks run on the client thread and append here in the order they fire.
         */
        final List<String> log = new ArrayList<>();
        boolean on;
        int mode;
        String pick = "a";
        /**
         * Kept so the test can read the open state and row positions.
         */
        UiDropdown<String> dropdown;

        Panel() {
            // Body size 300 by 200; the null argument's role is not shown here.
            super(Component.literal("Panel"), UiIcon.SETTINGS, Theme.DEFAULT, null, 300, 200);
        }

        @Override
        protected void build() {
            // Controls stack at 20 px steps from the body's top-left corner.
            int x = left();
            int y = bodyY();
            addRenderableWidget(new UiButton(theme, x, y, 60, 16, UiButton.Look.PILL, () -> log.add("pressed"))
                    .label(Component.literal("Go")));
            // The label reads on, and the callback flips it and logs the new value.
            addRenderableWidget(new UiSwitch(theme, x, y + 20, Component.literal("Loop"), () -> on,
                    () -> log.add("switched " + (on = !on))));
            addRenderableWidget(new UiSlider(theme, x, y + 40, 108, 14, 0, 0, 10, 1,
                    v -> Component.literal("Volume " + v), v -> log.add("slid " + v)));
            dropdown = addRenderableWidget(new UiDropdown<>(theme, x, y + 60, 80, 14, Component.literal("Pick"),
                    () -> List.of(new UiDropdown.Option<>(Component.literal("A"), "a"),
                            new UiDropdown.Option<>(Component.literal("B"), "b")),
                    () -> pick, v -> log.add("picked " + (pick = v))));
            addRenderableWidget(new UiSegmented(theme, x, y + 80, 120, 14, Component.literal("Mode"),
                    List.of(Component.literal("One"), Component.literal("Two"), Component.literal("Three")),
                    () -> mode, i -> log.add("mode " + (mode = i))));
        }
    }

    /**
     * Runs keyPressed on the client thread and waits, so the next step sees its effect.
     */
    private static void key(Minecraft client, int key) {
        client.submit(() -> client.screen.keyPressed(new KeyEvent(key, key, 0))).join();
    }

    @Test
    void theHostDrivesEveryControlOfAnOpenScreen() {
        ExampleHost host = ExampleHost.load(Dist.CLIENT);
        Minecraft client = host.client;
        Panel panel = new Panel();
        client.submit(() -> client.gui.setScreen(panel)).join();
        host.console("screen");

        // These clicks and the key press before the dropdown opens account for the log's first
        // five entries.
        host.console("click 1");
        host.console("click 2");
        host.console("click 3");
        host.console("click 5");
        key(client, 262);
        host.console("click 4");
        assertTrue(panel.dropdown.isOpen());
        // The first 256 closes only the open dropdown, and the panel remains the screen.
        key(client, 256);
        assertFalse(panel.dropdown.isOpen());
        assertSame(panel, client.screen);

        host.console("click 4");
        // Clicks inside the reopened dropdown at the centre of row 1, option B, logging "picked
        // b".
        host.console("click " + (panel.dropdown.getX() + 10) + " " + panel.dropdown.rowCentreY(1));
        assertEquals(List.of("pressed", "switched true", "slid 5.0", "mode 1", "mode 2", "picked b"), panel.log);
        // With nothing open, the same key closes the screen itself.
        key(client, 256);
        assertNull(client.screen);
    }
}
