// Stand-in for the AON library's list tag, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

import java.util.List;

/** An ordered, unchangeable list of tags; items may be of different kinds. */
public record ListTag(List<DataTag> items) implements DataTag {
    public ListTag {
        items = List.copyOf(items);
    }
}
