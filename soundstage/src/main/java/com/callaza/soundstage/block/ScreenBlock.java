/*
 * Defines a thin screen block that hangs on one of four horizontal facings and has a
 * ScreenBlockEntity. The facing is picked at placement and selects a two-pixel collision slab.
 * Once placed, the block can link itself to a receiver through a neighbouring screen that faces
 * the same way. Each placement also bumps the shared tile epoch in ScreenBlockEntity. The block's
 * own model is not drawn, ticking happens only on the server, and using the block opens the
 * display screen unless a link item is held.
 */
package com.callaza.soundstage.block;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

import org.jetbrains.annotations.Nullable;

/**
 * A thin wall-mounted screen. Neighbouring screens facing the same way join a
 * receiver's video surface (see {@link ScreenBlockEntity}).
 * Using it without the speaker-link item opens the display screen.
 */
public class ScreenBlock extends BaseEntityBlock {

    /**
     * Reuses the horizontal facing property, so only NORTH, SOUTH, WEST and EAST can occur.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Each slab is two pixels thick against the side opposite the facing. A north-facing screen
     * fills z 14 to 16, against the block to its south.
     */
    private static final VoxelShape NORTH_SHAPE = Block.box(0.0, 0.0, 14.0, 16.0, 16.0, 16.0);
    private static final VoxelShape SOUTH_SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 2.0);
    private static final VoxelShape WEST_SHAPE  = Block.box(14.0, 0.0, 0.0, 16.0, 16.0, 16.0);
    private static final VoxelShape EAST_SHAPE  = Block.box(0.0, 0.0, 0.0, 2.0, 16.0, 16.0);

    public static final MapCodec<ScreenBlock> CODEC = simpleCodec(ScreenBlock::new);

    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public ScreenBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState((BlockState)((BlockState)this.stateDefinition.any()).setValue(FACING, Direction.NORTH));
    }

    /**
     * Clicking the east face of a wall gives EAST and a slab at x 0 to 2, touching that wall.
     * Clicking the top of a block while looking north gives SOUTH, so the screen faces the player.
     */
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Face away from the clicked surface when you place against the side of a block;
        // when placing onto the top/bottom of a block, face back toward the player.
        Direction clicked = ctx.getClickedFace();
        Direction facing = (clicked.getAxis().isHorizontal()) ? clicked : ctx.getHorizontalDirection().getOpposite();
        return (BlockState)this.defaultBlockState().setValue(FACING, facing);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property<?>[]{FACING});
    }

    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        Direction facing = (Direction)state.getValue(FACING);
        VoxelShape shape;
        // The default branch covers NORTH, so each of the four facings gets a shape.
        switch (facing) {
            case SOUTH:
                shape = SOUTH_SHAPE;
                break;
            case WEST:
                shape = WEST_SHAPE;
                break;
            case EAST:
                shape = EAST_SHAPE;
                break;
            default:
                shape = NORTH_SHAPE;
                break;
        }
        return shape;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return (BlockEntity)((BlockEntityType) ModBlockEntities.SCREEN_BLOCK_ENTITY.get()).create(pos, state);
    }

    /**
     * INVISIBLE suppresses the block model entirely.
     */
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client. The server ticker casts to ScreenBlockEntity and calls
        // its tick.
        if (world.isClientSide()) return null;
        return createTickerHelper(type, (BlockEntityType)ModBlockEntities.SCREEN_BLOCK_ENTITY.get(), (w, p, s, be) -> ((ScreenBlockEntity)be).tick(w, p, s));
    }

    // Placing a screen auto-links it to an adjacent screen already hooked to a receiver,
    // so a wall of screens joins the video surface without a manual link.
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide() || !(placer instanceof Player player)) return;
        if (!(level.getBlockEntity(pos) instanceof ScreenBlockEntity screen)) return;
        Direction facing = (Direction)state.getValue(FACING);
        for (BlockPos candidate : ScreenBlockEntity.inPlaneNeighbours(pos, facing)) {
            if (!(WorldAccess.blockEntityIfLoaded(level, candidate) instanceof ScreenBlockEntity neigh
                    && neigh.getBlockState().getValue(FACING) == facing && neigh.getReceiverPos() != null)) {
                continue;
            }
            BlockPos receiverPos = neigh.getReceiverPos();
            if (!(WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver)
                    || !receiver.mayControl(player)) continue;
            // Adds the position to the receiver's live screen list, so the dirty mark and block
            // update have to be done here by hand.
            receiver.getScreens().add(pos);
            receiver.setChanged();
            level.sendBlockUpdated(receiverPos, receiver.getBlockState(), receiver.getBlockState(), 3);
            // Records the receiver on the new screen as well, making the link two-way. The
            // receiver's tick would otherwise drop it as broken.
            screen.setReceiverPos(receiverPos);
            return;
        }
    }

    // A placed screen can reshape neighbouring surfaces; bump the tile epoch.
    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Runs for every placement of this block, whether or not a player placed it and whether or
        // not it linked.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        ScreenBlockEntity.bumpEpoch(level);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        ItemStack held = player.getMainHandItem();
        ItemStack offhand = player.getOffhandItem();
        // Holding the link item is the link flow; pass so the item handles it.
        if (held.getItem() instanceof SpeakerLinkItem || offhand.getItem() instanceof SpeakerLinkItem) {
            return InteractionResult.PASS;
        }
        // Otherwise open the display screen (client side).
        if (world.isClientSide() && world.getBlockEntity(pos) instanceof ScreenBlockEntity screen) {
            SoundstageClientInit.openDisplayScreen(screen);
        }
        // SUCCESS is returned on both sides, but the display screen opens only on the client.
        return InteractionResult.SUCCESS;
    }
}
