// Stand-in for Minecraft's BlockItemStateProperties: block-state values a placed item applies.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> changed = new LinkedHashMap<>(properties);
        changed.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(changed));
    }

    public BlockState apply(BlockState state) {
        BlockState result = state;
        for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
            String stored = properties.get(property.getName());
            if (stored != null) result = set(result, property, stored);
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (property.getName(value).equals(name)) return state.setValue(property, value);
        }
        return state;
    }
}
