package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * A themed on/off toggle: a slim rounded track with a sliding dot. The track
 * blends from the border colour (off) to {@link Theme#accent()} (on) and is a
 * flat surface when disabled; a click runs {@link #onToggle} unless
 * {@link #enabled} says otherwise. The dot slides whenever the state changes,
 * including changes made outside the widget.
 */
public final class UiSwitch extends AbstractWidget {

    public static final int WIDTH = 24;
    public static final int HEIGHT = 13;
    private static final long SLIDE_MILLIS = 110;

    private final Theme theme;
    private final BooleanSupplier state;
    private final Runnable onToggle;
    private BooleanSupplier enabled = () -> true;

    /** Last state seen, used to detect a flip and restart the slide. */
    private boolean shown;
    private long changedAt;

    public UiSwitch(Theme theme, int x, int y, Component narration,
                     BooleanSupplier state, Runnable onToggle) {
        super(x, y, WIDTH, HEIGHT, narration);
        this.theme = theme;
        this.state = state;
        this.onToggle = onToggle;
        // Starting from the current state means the first frame shows the dot at rest rather than
        // sliding. changedAt is 0, so t is already 1.
        this.shown = state.getAsBoolean();
    }

    /** Whether the switch can be flipped at all (e.g. blocked by another option). */
    public UiSwitch enabled(BooleanSupplier value) {
        this.enabled = value;
        return this;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are ignored while disabled. onToggle must change what state returns, or the dot
        // will not move.
        if (enabled.getAsBoolean()) onToggle.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        // active follows the enabled supplier only from the point the switch is drawn.
        this.active = enabled.getAsBoolean();
        boolean on = state.getAsBoolean();
        long now = Util.getMillis();
        // Flips are detected while drawing, so state changes made outside the widget also restart
        // the slide.
        if (on != shown) {
            shown = on;
            changedAt = now;
        }
        // t rises from 0 to 1 over 110 ms and is mirrored when the switch turns off. Example: 55
        // ms after switching on, the dot is halfway across.
        double t = Math.min(1, (now - changedAt) / (double) SLIDE_MILLIS);
        double position = on ? t : 1 - t;

        UiGraphics g = UiGraphics.of(raw);
        int x = getX();
        int y = getY();
        int track = !this.active ? theme.surface() : Theme.blend(theme.border(), theme.accent(), position);
        UiDraw.roundRect(g, x, y, WIDTH, HEIGHT, HEIGHT / 2.0, track);
        if (this.isHoveredOrFocused() && this.active) {
            UiDraw.roundRect(g, x, y, WIDTH, HEIGHT, HEIGHT / 2.0, 0x22FFFFFF);
        }
        // The knob radius is 6.5 - 1.6 = 4.9. Its centre travels from x + 6.5 to x + 17.5, which
        // is 11 px.
        double knobRadius = HEIGHT / 2.0 - 1.6;
        double left = x + HEIGHT / 2.0;
        double right = x + WIDTH - HEIGHT / 2.0;
        UiDraw.circle(g, left + (right - left) * position, y + HEIGHT / 2.0, knobRadius,
                this.active ? 0xFFFFFFFF : theme.dim());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE,
                Component.translatable("armalib_ui.switch_narration", getMessage(),
                        Component.translatable(state.getAsBoolean() ? "armalib_ui.on" : "armalib_ui.off")));
    }
}
