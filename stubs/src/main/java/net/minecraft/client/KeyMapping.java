// Stand-in for Minecraft's KeyMapping.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;

    /**
     * Unlike Minecraft's, this ignores key and category.
     */
    public KeyMapping(String name, int key, Category category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public record Category(Identifier id) {
    }
}
