// Stand-in for the AON library's true/false tag, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

public record BoolTag(boolean value) implements DataTag {
}
