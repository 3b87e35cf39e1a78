/*
 * Keeps a double setting within bounds. The constructor refuses an empty range, and parse accepts
 * a Number or trimmed numeric text only when it lies within min and max inclusive, reporting each
 * refusal through wrongKind.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/** A finite number within [min, max]. */
public final class DoubleSetting extends Setting<Double> {
    private final double min;
    private final double max;

    DoubleSetting(List<String> path, double defaultValue, double min, double max, String[] comment) {
        super(path, defaultValue, comment);
        // Written as !(min <= max) so that a NaN bound is refused too, not only a min above max.
        if (!(min <= max)) {
            throw new IllegalArgumentException(pathString() + ": the range " + min + " to " + max + " is empty");
        }
        this.min = min;
        this.max = max;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    @Override
    public Parsed<Double> parse(Object raw) {
        double value;
        if (raw instanceof Number n) {
            value = n.doubleValue();
        } else if (raw instanceof String s) {
            try {
                // parseDouble also reads text such as NaN, which the range check below then
                // refuses.
                value = Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return wrongKind(raw);
            }
        } else {
            return wrongKind(raw);
        }
        // NaN fails both comparisons, so it is refused with the out-of-range values.
        if (!(value >= min && value <= max)) {
            return wrongKind(raw);
        }
        return Parsed.ok(value);
    }

    /** Shortest text that reads back to the same double, e.g. 0.3. */
    @Override
    public String format(Double value) {
        return value.toString();
    }

    @Override
    public String expected() {
        // Goes through format, so bounds of 0 and 1 show as 0.0 and 1.0.
        return "a number from " + format(min) + " to " + format(max);
    }
}
