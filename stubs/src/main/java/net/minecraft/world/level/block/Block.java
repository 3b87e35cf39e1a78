// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(values -> new BlockState(this, values));
        this.defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public SoundType soundType() {
        return properties.soundType();
    }

    public net.minecraft.network.chat.MutableComponent getName() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    /**
     * An unset id gives "block.unregistered" here, while the game's Block requires an id and
     * throws in its constructor without one.
     */
    public String getDescriptionId() {
        return properties.id() == null ? "block.unregistered" : properties.id().identifier().toLanguageKey("block");
    }

    /** The block's registry holder, for tag checks. */
    public net.minecraft.core.Holder.Reference<Block> builtInRegistryHolder() {
        // Builds a new holder on each call, with a null key for an unregistered block, while the
        // game keeps one holder per block.
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return new net.minecraft.core.Holder.Reference<>(id == null ? null
                : net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, id), this);
    }

    /**
     * Gives null until bindItem runs, while the game falls back to the air item.
     */
    @Override
    public Item asItem() {
        return item;
    }

    /** Set by BlockItem when the item for this block is made. */
    public static void bindItem(Block block, Item item) {
        block.item = item;
    }

    @Override
    public String toString() {
        return properties.id() == null ? super.toString() : properties.id().identifier().toString();
    }
}
