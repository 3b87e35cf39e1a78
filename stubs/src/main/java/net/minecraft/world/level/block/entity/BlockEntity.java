// Stand-in for Minecraft's BlockEntity, with NeoForge's onLoad: saved values, components and client updates.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    /** NeoForge: called when the block entity joins its level. */
    public void onLoad() {
    }

    /**
     * Does nothing here; in the game it marks the chunk as needing a save.
     */
    public void setChanged() {
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithoutContext();
        saveAdditional(output);
        return output.buildResult();
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    /** The full save: custom values plus the id and position. */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveCustomOnly(registries);
        // If the type has no registry key, this writes the text null, where the game throws.
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** A new block entity of the saved type at {@code pos}, loaded from its full save tag. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(
                net.minecraft.resources.Identifier.parse(tag.getString("id")));
        if (type == null || !type.isValid(state)) return null;
        BlockEntity blockEntity = type.create(pos, state);
        blockEntity.loadAdditional(TagValueInput.create(tag));
        return blockEntity;
    }

    /**
     * Reads custom values only; the game's also reads the saved data components.
     */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(TagValueInput.create(tag));
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** NeoForge: applies an update tag on the client; by default it loads it. */
    public void handleUpdateTag(ValueInput input) {
        loadAdditional(input);
    }

    protected void applyImplicitComponents(DataComponentGetter input) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    public void removeComponentsFromTag(ValueOutput output) {
    }

    /**
     * Only the implicit hook sees the stack here; the game also stores the stack's components and
     * adds them back in collectComponents.
     */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(stack);
    }

    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }
}
