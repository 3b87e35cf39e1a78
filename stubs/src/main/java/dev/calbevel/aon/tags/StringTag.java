// Stand-in for the AON library's text tag, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

import java.util.Objects;

public record StringTag(String value) implements DataTag {
    public StringTag {
        Objects.requireNonNull(value, "value");
    }
}
