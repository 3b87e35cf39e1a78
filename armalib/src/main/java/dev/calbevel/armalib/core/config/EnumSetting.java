package dev.calbevel.armalib.core.config;

import java.util.List;
import java.util.stream.Collectors;

/** One constant of an enum, stored by its name. */
public final class EnumSetting<E extends Enum<E>> extends Setting<E> {
    private final Class<E> type;
    private final List<E> values;

    EnumSetting(List<String> path, E defaultValue, String[] comment) {
        super(path, defaultValue, comment);
        this.type = defaultValue.getDeclaringClass();
        this.values = List.of(type.getEnumConstants());
    }

    /** Every constant, in declaration order. */
    public List<E> values() {
        return values;
    }

    /** Takes a constant or its name; case is ignored so a hand-typed "small" still counts. */
    @Override
    public Parsed<E> parse(Object raw) {
        if (type.isInstance(raw)) {
            return Parsed.ok(type.cast(raw));
        }
        if (raw instanceof String s) {
            for (E value : values) {
                if (value.name().equalsIgnoreCase(s.trim())) {
                    return Parsed.ok(value);
                }
            }
        }
        return wrongKind(raw);
    }

    @Override
    public String format(E value) {
        return value.name();
    }

    @Override
    public String expected() {
        return "one of " + values.stream().map(Enum::name).collect(Collectors.joining(", "));
    }

    @Override
    Object plain(E value) {
        return value.name();
    }
}
