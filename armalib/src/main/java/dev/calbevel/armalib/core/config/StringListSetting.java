package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * A list of strings, held as an immutable copy. {@link #get()} hands out that same instance until
 * the value changes, since callers compare lists by reference to skip recompiling them.
 */
public final class StringListSetting extends Setting<List<String>> {

    StringListSetting(List<String> path, List<String> defaultValue, String[] comment) {
        super(path, List.copyOf(defaultValue), comment);
    }

    @Override
    public Parsed<List<String>> parse(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return wrongKind(raw);
        }
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof String)) {
                return Parsed.refused("item " + (i + 1) + ", '" + list.get(i) + "', is not text");
            }
        }
        @SuppressWarnings("unchecked")
        List<String> strings = (List<String>) list;
        return Parsed.ok(List.copyOf(strings));
    }

    /** Items joined by ", ", as the screen's text field shows them. */
    @Override
    public String format(List<String> value) {
        return String.join(", ", value);
    }

    @Override
    public String expected() {
        return "a list of text";
    }
}
