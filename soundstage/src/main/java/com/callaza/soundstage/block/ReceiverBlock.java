/*
 * Receiver block: a low flat slab, drawn with RenderShape.INVISIBLE, whose ROTATION is chosen from
 * the placer's rotation and whose entity ticks through ReceiverBlockEntity.tick. Placement records
 * the placing player as owner on the server. A casing-material block item repaints the casing when
 * mayControl allows it, while an empty-handed right-click opens the receiver screen on the client.
 * onReceiverRemoved stops the audio player for the position and clears the links to speakers and
 * screens, clearing a linked block's receiver position only where it still points here. Picking
 * the block copies the receiver's finish onto the stack.
 */
package com.callaza.soundstage.block;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.ItemUse;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import java.util.ArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

import org.jetbrains.annotations.Nullable;

/**
 * {@code ReceiverBlock} is the audio receiver block.
 * <p>
 * This block works with {@link ReceiverBlockEntity}, which holds the linked speakers and
 * screens, and opens the receiver screen on right-click.
 */
public class ReceiverBlock extends BaseEntityBlock {
	/**
	 * Sixteen-step rotation; the default state uses 0 and placement overwrites it.
	 */
	public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

	/**
	 * Full 16x16 footprint but only 6 of 16 pixels tall.
	 */
	protected static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 6.0, 16.0);
	public static final MapCodec<ReceiverBlock> CODEC = simpleCodec(ReceiverBlock::new);

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	public ReceiverBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Default state faces rotation 0.
		registerDefaultState(stateDefinition.any().setValue(ROTATION, 0));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		float yaw = context.getRotation();
		if (RigStaging.fault("placement-not-toward-placer")) yaw = -yaw;   // faces away from placer
		return defaultBlockState().setValue(ROTATION, PlacementFacing.rotationToward(yaw, 4));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(ROTATION);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState blockState) {
		return ModBlockEntities.RECEIVER_BLOCK_ENTITY.get().create(pos, blockState);
	}

	@Override
	public RenderShape getRenderShape(BlockState blockState) {
		return RenderShape.INVISIBLE;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Hands each tick to the entity's own tick method; the cast holds because the helper
		// matches the type against RECEIVER_BLOCK_ENTITY.
		return createTickerHelper(type, ModBlockEntities.RECEIVER_BLOCK_ENTITY.get(),
			(tickLevel, pos, blockState, be) -> ((ReceiverBlockEntity) be).tick(tickLevel, pos, blockState));
	}

	/**
	 * Carries the receiver's finish onto the picked item stack.
	 */
	@Override
	protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
		// The finish is added only when a ReceiverBlockEntity is present; otherwise the plain
		// stack from super is returned.
		ItemStack stack = super.getCloneItemStack(level, pos, state, includeData);
		if (level.getBlockEntity(pos) instanceof ReceiverBlockEntity cbe) {
			ItemData.setFinish(stack, cbe.getFinish());
		}
		return stack;
	}

	/**
	 * Records the placing player as owner, server-side only.
	 */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Ownership is set only server-side and only for a Player placer; other placers leave the
		// owner unset.
		if (level.isClientSide()) return;
		if (!(placer instanceof Player player)) return;
		BlockEntity be = level.getBlockEntity(pos);
		if (be instanceof ReceiverBlockEntity receiverBe) receiverBe.setOwnerUUID(player.getUUID());
	}

	/** A casing-material block used on the receiver repaints its casing. */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
		// Other items pass, so they fall through to useWithoutItem
		if (!(stack.getItem() instanceof BlockItem blockItem)) return ItemUse.PASS;
		Block source = blockItem.getBlock();
		if (!SpeakerFinish.isCasingMaterial(source)) return ItemUse.PASS;
		// Each of the three checks returns PASS, so a non-block item, a block that is not a casing
		// material or a missing entity all fall through to useWithoutItem.
		if (!(level.getBlockEntity(pos) instanceof ReceiverBlockEntity cbe)) return ItemUse.PASS;
		// The client only reports success; the server repaints unless the receiver is locked.
		if (level.isClientSide()) return ItemUse.SUCCESS;
		// mayControl lets anyone through on an unlocked receiver; a locked one accepts only an
		// operator or the owner.
		if (!cbe.mayControl(player)) {
			PlayerMessage.actionBar(player, Component.literal("Receiver is locked!"));
			// CONSUME ends the interaction without painting, so useWithoutItem does not open the
			// screen.
			return ItemUse.CONSUME; // refused without painting
		}
		// Only the casing changes; withCasing keeps the rest of the current finish.
		cbe.setFinish(cbe.getFinish().withCasing(source));
		// Plays the source block's own place sound at pitch 0.9 to everyone nearby, since the
		// player argument is null.
		level.playSound(null, pos, source.defaultBlockState().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.9F);
		return ItemUse.SUCCESS;
	}

	/** Open the receiver screen on right-click — unless the player is holding a link item */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		if (player.getMainHandItem().getItem() instanceof SpeakerLinkItem || player.getOffhandItem().getItem() instanceof SpeakerLinkItem) {
			return InteractionResult.PASS; // PASS
		}
		BlockEntity be = level.getBlockEntity(pos);
		// The server does nothing here but still answers SUCCESS, matching the client.
		if (level.isClientSide() && be instanceof ReceiverBlockEntity cbe) {
			SoundstageClientInit.openReceiverScreen(cbe);
		}
		return InteractionResult.SUCCESS; // SUCCESS
	}

	/**
	 * Stops the receiver's audio player and unlinks all linked speakers/screens.
	 */
	public static void onReceiverRemoved(Level level, BlockPos pos) {
		// Client calls return at once; the audio player and links exist only on the server.
		if (!(level instanceof ServerLevel serverLevel)) return;
		// The player is removed first; both unlink steps then need the ReceiverBlockEntity still
		// at pos, otherwise they return without unlinking.
		AudioManagerState.removePlayer(pos, serverLevel);
		unlinkSpeakers(level, pos);
		unlinkScreens(level, pos);
	}

	private static void unlinkSpeakers(Level level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof ReceiverBlockEntity cbe)) return;
		// The loop walks a copy, so the receiver's own list can be cleared afterwards without
		// disturbing iteration.
		for (BlockPos speakerPos : new ArrayList<>(cbe.getSpeakers())) {
			// Unloaded or non-speaker positions are skipped, yet still dropped from the list by
			// the clear below.
			if (!(WorldAccess.blockEntityIfLoaded(level, speakerPos) instanceof SpeakerBlockEntity speaker)) continue;
			// A speaker already relinked to another receiver keeps its link; only ones pointing at
			// this position are cleared.
			if (pos.equals(speaker.getReceiverPos())) {
				speaker.setReceiverPos(null);
				// Flag 3 sends the speaker's block update after its receiver position is cleared.
				level.sendBlockUpdated(speakerPos, speaker.getBlockState(), speaker.getBlockState(), 3);
			}
		}
		cbe.getSpeakers().clear();
		cbe.setChanged();
	}

	private static void unlinkScreens(Level level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof ReceiverBlockEntity cbe)) return;
		for (BlockPos screenPos : new ArrayList<>(cbe.getScreens())) {
			if (!(WorldAccess.blockEntityIfLoaded(level, screenPos) instanceof ScreenBlockEntity screen)) continue;
			// Same ownership check as for speakers: only screens still pointing here are unlinked.
			if (pos.equals(screen.getReceiverPos())) {
				screen.setReceiverPos(null);
			}
		}
		cbe.getScreens().clear();
		cbe.setChanged();
	}

}
