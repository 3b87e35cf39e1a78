package dev.calbevel.armalib.core.config;

import java.util.List;

public final class StringSetting extends Setting<String> {

    StringSetting(List<String> path, String defaultValue, String[] comment) {
        super(path, defaultValue, comment);
    }

    /** The choices offered; empty means free text. No define form takes choices yet. */
    public List<String> allowed() {
        return List.of();
    }

    /** Marks this setting as holding a credential; see {@link #isSecret()}. */
    public void secret() {
        markSecret();
    }

    @Override
    public Parsed<String> parse(Object raw) {
        return raw instanceof String s ? Parsed.ok(s) : wrongKind(raw);
    }

    @Override
    public String format(String value) {
        return value;
    }

    @Override
    public String expected() {
        return "text";
    }
}
