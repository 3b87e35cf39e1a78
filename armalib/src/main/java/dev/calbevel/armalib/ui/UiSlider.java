package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A themed horizontal slider over a closed {@code [min, max]} range with an
 * optional {@code step} granularity and an optional {@code mark} position:
 * the filled track runs up to the current value, with a warm segment above the
 * mark when the value pushes beyond it (a boost).
 *
 * <p>Stepped sliders snap to rounded values. A starting value out of range or
 * off the grid is snapped on construction without firing the callback.
 */
public final class UiSlider extends AbstractSliderButton {

    /** Visual variant of the track fill around the marker position. */
    public enum Kind {
        /** Accent fill from the left edge to the value. */
        PLAIN,
        /** Accent up to the mark, warm beyond it on exceedance. */
        BOOST,
        /** Two-sided: accent fill between the mark and the value. */
        CENTRED
    }

    private final Theme theme;
    private final double min;
    private final double max;
    private final double step;
    private final double mark;
    private final Kind kind;
    private final Function<Double, Component> formatter;
    private final Consumer<Double> callback;

    /** Set while the value is moved programmatically, so the callback stays quiet. */
    private boolean suppressCallback;

    /** No marker, plain fill. */
    public UiSlider(Theme theme, int x, int y, int width, int height, double current,
                     double min, double max, double step, Function<Double, Component> formatter,
                     Consumer<Double> callback) {
        this(theme, x, y, width, height, current, min, max, step, Double.NaN, Kind.PLAIN, formatter, callback);
    }

    public UiSlider(Theme theme, int x, int y, int width, int height, double current,
                     double min, double max, double step, double mark, Kind kind,
                     Function<Double, Component> formatter, Consumer<Double> callback) {
        // normalize is static because the fields are not assigned yet at this point. The super
        // call needs a 0..1 position before this.min and this.max exist.
        super(x, y, width, height, Component.empty(), normalize(current, min, max));
        this.theme = theme;
        this.min = min;
        this.max = max;
        this.step = step;
        this.mark = mark;
        this.kind = kind;
        this.formatter = formatter;
        this.callback = callback;
        // snap() writes value directly rather than going through applyValue, so the snapped
        // starting value never reaches the callback.
        snap();
        updateMessage();
    }

    public double actualValue() {
        // Maps the 0..1 position onto the range. With min 0, max 2 and position 0.25 the result is
        // 0.5.
        return min + this.value * (max - min);
    }

    /** Move the slider programmatically (for external resets) without firing the callback. */
    public void setActualValue(double actual) {
        suppressCallback = true;
        this.value = normalize(actual, min, max);
        snap();
        updateMessage();
        suppressCallback = false;
    }

    @Override
    protected void updateMessage() {
        setMessage(formatter.apply(actualValue()));
    }

    @Override
    protected void applyValue() {
        snap();
        updateMessage();
        if (!suppressCallback && callback != null) {
            callback.accept(actualValue());
        }
    }

    private void snap() {
        double actual = Math.max(min, Math.min(max, actualValue()));
        if (step > 0) {
            // Rounds to the nearest step counted from min. With min 0, step 0.25 and value 0.6 the
            // result is round(2.4) * 0.25 = 0.5.
            actual = Math.round((actual - min) / step) * step + min;
        }
        // normalize clamps once more, so a grid point rounded past max is stored as max. Example:
        // max 1 with step 0.4 rounds 1 to 1.2 and stores 1.
        this.value = normalize(actual, min, max);
    }

    private static double normalize(double actual, double min, double max) {
        // An empty or inverted range pins the slider at 0 instead of dividing by zero or a
        // negative span.
        if (max <= min) {
            return 0;
        }
        return Math.max(0, Math.min(1, (actual - min) / (max - min)));
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);
        double left = getX() + 4;
        double right = getX() + getWidth() - 4;
        double centre = getY() + getHeight() / 2.0;
        // mark is used as a 0..1 fraction of the track, not as a value in min..max. Without a
        // mark, markAt sits at the right end, so BOOST then never shows the warm segment.
        double markAt = Double.isNaN(mark) ? right : left + (right - left) * mark;
        double knob = left + (right - left) * this.value;

        // The 3 px track is extended 1.5 px past each end so its rounded caps reach under the knob
        // at both extremes.
        UiDraw.roundRect(g, left - 1.5, centre - 1.5, right - left + 3, 3, 1.5, theme.border());
        if (kind == Kind.CENTRED) {
            double from = Math.min(knob, markAt);
            double to = Math.max(knob, markAt);
            if (to > from) {
                UiDraw.roundRect(g, from - 1.5, centre - 1.5, to - from + 3, 3, 1.5, theme.accent());
            }
        } else {
            // PLAIN fills up to the knob. BOOST stops the accent fill at the mark and draws warm
            // from the mark to the knob.
            double coolEnd = kind == Kind.BOOST ? Math.min(knob, markAt) : knob;
            if (coolEnd > left) {
                UiDraw.roundRect(g, left - 1.5, centre - 1.5, coolEnd - left + 3, 3, 1.5, theme.accent());
            }
            if (kind == Kind.BOOST && knob > markAt) {
                UiDraw.roundRect(g, markAt - 1.5, centre - 1.5, knob - markAt + 3, 3, 1.5, theme.warm());
            }
        }
        if (!Double.isNaN(mark)) {
            UiDraw.roundRect(g, markAt - 0.5, centre - 4, 1, 8, 0.5, theme.sliderMark());
        }
        boolean hot = this.isHoveredOrFocused();
        // The knob radius grows from 3.8 to 4.5 while isHoveredOrFocused() is true.
        UiDraw.circle(g, knob, centre, hot ? 4.5 : 3.8, 0xFFFFFFFF);
    }
}
