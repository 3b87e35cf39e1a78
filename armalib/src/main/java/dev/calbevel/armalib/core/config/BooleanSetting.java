/*
 * A Boolean setting that accepts a Boolean, or the text true or false, trimmed and in any case;
 * anything else is refused through wrongKind.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

public final class BooleanSetting extends Setting<Boolean> {

    BooleanSetting(List<String> path, boolean defaultValue, String[] comment) {
        super(path, defaultValue, comment);
    }

    @Override
    public Parsed<Boolean> parse(Object raw) {
        if (raw instanceof Boolean b) {
            return Parsed.ok(b);
        }
        // Both words are checked first, since Boolean.parseBoolean alone would read any other
        // text, such as yes, as false.
        if (raw instanceof String s && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false"))) {
            return Parsed.ok(Boolean.parseBoolean(s.trim()));
        }
        return wrongKind(raw);
    }

    @Override
    public String format(Boolean value) {
        return value.toString();
    }

    @Override
    public String expected() {
        return "true or false";
    }
}
