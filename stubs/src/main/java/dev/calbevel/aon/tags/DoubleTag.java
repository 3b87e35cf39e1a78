// Stand-in for the AON library's decimal-number tag, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

public record DoubleTag(double value) implements DataTag {
}
