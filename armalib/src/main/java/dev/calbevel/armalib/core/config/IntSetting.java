package dev.calbevel.armalib.core.config;

import java.util.List;

/** A whole number within [min, max]. */
public final class IntSetting extends Setting<Integer> {
    private final int min;
    private final int max;

    IntSetting(List<String> path, int defaultValue, int min, int max, String[] comment) {
        super(path, defaultValue, comment);
        if (min > max) {
            throw new IllegalArgumentException(pathString() + ": min " + min + " is above max " + max);
        }
        this.min = min;
        this.max = max;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    /**
     * Takes any integral number, so a long beyond int range is refused by the range check rather
     * than wrapped, and a decimal like 3.0 from a file or the wire still counts as 3.
     */
    @Override
    public Parsed<Integer> parse(Object raw) {
        Long whole = whole(raw);
        if (whole == null || whole < min || whole > max) {
            return wrongKind(raw);
        }
        return Parsed.ok(whole.intValue());
    }

    private static Long whole(Object raw) {
        if (raw instanceof Long || raw instanceof Integer || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof Number n) {
            double d = n.doubleValue();
            // NaN fails the equality and infinities fail the bound.
            return d == Math.rint(d) && Math.abs(d) < 0x1p62 ? (long) d : null;
        }
        if (raw instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String format(Integer value) {
        return value.toString();
    }

    @Override
    public String expected() {
        return "a whole number from " + min + " to " + max;
    }

    @Override
    Object plain(Integer value) {
        return value.longValue();
    }
}
