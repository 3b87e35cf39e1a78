/*
 * Block for the party box: it creates PartyBoxBlockEntity instances, picks its ROTATION from the
 * placer's rotation, and forces the entity flat with the placing player as owner. A right-click
 * opens the speaker screen, or the config screen while sneaking, on the client only. The ticker
 * runs the speaker tick from SpeakerBlock first and the party box's own tick after it.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

import org.jetbrains.annotations.NotNull;

public class PartyBoxBlock extends SpeakerBlock {
	public PartyBoxBlock(BlockBehaviour.Properties properties) { super(properties); }

	@Override
	public BlockEntity newBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
		return ModBlockEntities.PARTY_BOX_BLOCK_ENTITY.get().create(pos, state);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Face toward the placer.
		float yaw = context.getRotation();
		if (RigStaging.fault("placement-not-toward-placer")) yaw = -yaw;
		// The placer's rotation is turned into a ROTATION value by PlacementFacing.rotationToward
		// with argument 4, the same call ReceiverBlock uses.
		return defaultBlockState().setValue(ROTATION, PlacementFacing.rotationToward(yaw, 4));
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack itemStack) {
		super.setPlacedBy(level, pos, state, placer, itemStack);
		BlockEntity be = level.getBlockEntity(pos);
		if (be instanceof PartyBoxBlockEntity speaker) {
			// Party boxes never tilt — both stay flat.
			speaker.setPitch(0f);
			speaker.setYawOffset(0f);
			// Ownership is set server-side from the placer.
			if (!level.isClientSide() && placer instanceof Player p) {
				speaker.setOwnerUUID(p.getUUID());
			}
		}
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult event) {
		// link items pass through; otherwise open the speaker screen (config screen when sneaking)
		if (player.getMainHandItem().getItem() instanceof SpeakerLinkItem || player.getOffhandItem().getItem() instanceof SpeakerLinkItem) {
			// A link item in either hand yields PASS, leaving the click to the item's own handling
			// instead of opening a screen.
			return InteractionResult.PASS; // PASS
		}
		BlockEntity be = level.getBlockEntity(pos);
		if (be instanceof PartyBoxBlockEntity speaker) {
			if (level.isClientSide()) {
				if (player.isShiftKeyDown()) {
					SoundstageClientInit.openSpeakerConfigScreen(speaker);
				} else {
					SoundstageClientInit.openSpeakerScreen(speaker);
				}
			}
			// SUCCESS on both sides for a party box; only the client branch opens a screen, and
			// the server does nothing more.
			return InteractionResult.SUCCESS; // SUCCESS
		}
		return InteractionResult.PASS; // PASS
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return createTickerHelper(type, ModBlockEntities.PARTY_BOX_BLOCK_ENTITY.get(), (serverLevel, pos, blockState, be) -> {
			PartyBoxBlockEntity speaker = (PartyBoxBlockEntity) be;
			// Speaker behaviour ticks before the party box's restore and periodic sync, both on
			// the same entity cast from be.
			tickSpeaker(serverLevel, pos, speaker);
			PartyBoxBlockEntity.tick(serverLevel, pos, blockState, speaker);
		});
	}
}
