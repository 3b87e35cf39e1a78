// Stand-in for the AON library's DataTag: the base of every AON value, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

/** One AON value: a map, a list or a scalar. */
public sealed interface DataTag permits MapTag, ListTag, StringTag, LongTag, DoubleTag, BoolTag {
}
