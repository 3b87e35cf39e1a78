// Stand-in for Minecraft's BlockState: a block with its property values (equal when block and values are).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(net.minecraft.tags.TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean canOcclude() {
        return block.properties().canOcclude();
    }

    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return BlockBehaviour.Calls.useItemOn(block, stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        return BlockBehaviour.Calls.useWithoutItem(block, this, level, hit.getBlockPos(), player, hit);
    }

    /**
     * includeData is ignored; the hook always receives true.
     */
    public net.minecraft.world.item.ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, boolean includeData) {
        return BlockBehaviour.Calls.getCloneItemStack(block, level, pos, this);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    /**
     * Builds a new state on each call, matched by value in equals; the game returns the one shared
     * instance for that combination of values.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public SoundType getSoundType() {
        return block.soundType();
    }

    /**
     * True only for Blocks.AIR here; the game also counts cave air and void air.
     */
    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + values;
    }
}
