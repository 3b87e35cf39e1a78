// Stand-in for the AON library's whole-number tag, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

public record LongTag(long value) implements DataTag {
}
