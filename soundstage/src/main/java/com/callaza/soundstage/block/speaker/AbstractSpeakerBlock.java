/*
 * Base block for the speaker family, storing a 16-step rotation and a grille flag in the block
 * state while finish, settings, channel mode and receiver link live on SpeakerBlockEntity.
 * Placement sets the rotation from the placer's yaw, then setPlacedBy sets the entity's aim from
 * the placer's pitch and any settings that getCloneItemStack wrote onto the item. Interactions go
 * through canEdit, so a linked receiver's lock covers both channel cycling and restyling.
 * onSpeakerRemoved clears the speaker's audio routing and its entry in the receiver's speaker map,
 * and getTicker runs both tick entry points for every speaker block entity.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.ItemUse;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSpeakerBlock extends BaseEntityBlock {
    /**
     * Sixteen values, 0 to 15, though placement only asks PlacementFacing for SPEAKER_FACINGS
     * steps; the default state starts at 0.
     */
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    /**
     * True means the speaker shows a grille; shears clear it and a grille material sets it again.
     */
    public static final BooleanProperty GRILLE = BooleanProperty.create("grille");

    // Number of yaw steps a placed speaker snaps to.
    public static final int SPEAKER_FACINGS = 8;

    public AbstractSpeakerBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
        // Both properties must have been added in createBlockStateDefinition, which builds the
        // state definition before this runs, or setValue would throw; new speakers default to
        // rotation 0 with a grille.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(ROTATION, 0)
                .setValue(GRILLE, true));
    }

    /**
     * Only ROTATION is set here; GRILLE keeps its default of true, and the pitch and yaw offset
     * are set on the block entity later in setPlacedBy.
     */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // PlacementFacing owns the rotation math.
        float playerYaw = context.getRotation();
        // Staged fault: flip the placer's yaw so the speaker no longer points toward them.
        if (RigStaging.fault("placement-not-toward-placer")) {
            playerYaw = -playerYaw;
        }
        int rotation = PlacementFacing.rotationToward(playerYaw, SPEAKER_FACINGS);
        return this.defaultBlockState().setValue(ROTATION, rotation);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION, GRILLE);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Copies the finish, the settings and the grille flag onto the picked stack, so that
        // placing it again in setPlacedBy reads the same settings back.
        ItemStack stack = super.getCloneItemStack(level, pos, state, includeData);
        if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
            ItemData.setFinish(stack, speaker.getFinish());
            ItemData.setSettings(stack, speaker.settings());
        }
        ItemData.setBlockState(stack, GRILLE, state.getValue(GRILLE));
        if (RigStaging.fault("link-copied"))
            if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker && speaker.getReceiverPos() != null) {
                CompoundTag tag = new CompoundTag();
                tag.put("rigLink",
                        BlockPos.CODEC.encodeStart(NbtOps.INSTANCE,
                                speaker.getReceiverPos()).result().orElseThrow());
                ItemData.setCustomData(stack, tag);
            }
        return stack;
    }

    @Override
    public void setPlacedBy(Level pLevel, BlockPos pPos, BlockState pState, LivingEntity pPlacer, ItemStack pStack) {
        // Without a placer entity there is no pitch to aim from, so the block entity keeps its
        // defaults.
        if (pPlacer == null) return;
        if (pLevel.getBlockEntity(pPos) instanceof SpeakerBlockEntity speaker) {
            // A fresh placement shares this path; its settings are null.
            SpeakerSettings settings = ItemData.settings(pStack);
            // With settings null this is a fresh placement and the aim comes from the placer's
            // pitch; a stack that carries settings hands its saved pitch and yaw offset to
            // aimAfterPlacement instead.
            PlacementFacing.Aim aim = PlacementFacing.aimAfterPlacement(pPlacer.getXRot(),
                    settings == null ? null : new PlacementFacing.Aim(settings.pitch(), settings.yawOffset()));
            speaker.setPitch(aim.pitch());
            speaker.setYawOffset(aim.yawOffset());
            // Staged fault: restore a receiver link carried on the item.
            if (RigStaging.fault("link-copied")) {
                CompoundTag link = ItemData.customData(pStack);
                if (link != null && link.contains("rigLink"))
                    BlockPos.CODEC.parse(NbtOps.INSTANCE, link.get("rigLink"))
                            .result().ifPresent(speaker::setReceiverPos);
            }
            speaker.setChanged();
            // Only the server sends the update, so clients get the aim that was just set.
            if (!pLevel.isClientSide()) pLevel.sendBlockUpdated(pPos, pState, pState, 3);
        }
    }

    public @NotNull RenderShape getRenderShape(@NotNull BlockState pState) {
        // INVISIBLE means the normal block model is not drawn for this block.
        return RenderShape.INVISIBLE;
    }

    /** The channel modes this speaker may be assigned, in cycle order. */
    public ChannelMode[] getValidModes() {
        // Subclass checks run in order, and any other subclass falls to the last branch with MONO,
        // LEFT and RIGHT.
        if (this instanceof SubwooferBlock) {
            return new ChannelMode[]{ChannelMode.LFE};
        } else if (this instanceof CenterSpeakerBlock) {
            return new ChannelMode[]{ChannelMode.CENTER};
        } else if (this instanceof SatelliteSpeakerBlock) {
            return new ChannelMode[]{ChannelMode.SURROUND_LEFT, ChannelMode.SURROUND_RIGHT};
        } else {
            return new ChannelMode[]{ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT};
        }
    }

    /**
     * Sneak-right-click cycles the channel mode; right-click opens the configuration screen.
     *
     * <p>A linked Receiver may lock the speaker against edits.</p>
     */
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState pState, @NotNull Level pLevel, @NotNull BlockPos pPos, Player pPlayer, @NotNull BlockHitResult pHit) {
        // Holding a SpeakerLinkItem in either hand returns PASS, so the linking item's own use is
        // not taken over by the mode cycle or the config screen.
        if (pPlayer.getMainHandItem().getItem() instanceof SpeakerLinkItem || pPlayer.getOffhandItem().getItem() instanceof SpeakerLinkItem) {
            return InteractionResult.PASS;
        }
        if (pLevel.getBlockEntity(pPos) instanceof SpeakerBlockEntity be) {
            if (pPlayer.isShiftKeyDown()) {
                // The mode change happens only on the server; the client just returns SUCCESS for
                // the swing.
                if (!pLevel.isClientSide()) {
                    // A linked Receiver may lock edits, and shift-clicking the speaker must not
                    // work around that.
                    if (!canEdit(pLevel, pPlayer, be)) {
                        PlayerMessage.actionBar(pPlayer, Component.literal("Receiver is locked!"));
                        return InteractionResult.SUCCESS;
                    }
                    ChannelMode[] validModes = getValidModes();
                    // If the current mode is not in the list (say a speaker was given a mode
                    // another type allows), currentIdx stays 0 and the first valid mode is chosen.
                    // Example with MONO, LEFT, RIGHT: LEFT at i=1 gives 2, RIGHT; RIGHT at i=2
                    // gives 3 % 3 = 0, MONO. A subwoofer's single LFE gives (0+1) % 1 = 0 and
                    // stays LFE.
                    int currentIdx = 0;
                    for (int i = 0; i < validModes.length; i++) {
                        if (validModes[i] == be.getChannelMode()) {
                            currentIdx = (i + 1) % validModes.length;
                            break;
                        }
                    }
                    be.setChannelMode(validModes[currentIdx]);
                    be.setChanged();
                    pLevel.sendBlockUpdated(pPos, pState, pState, 3);
                    PlayerMessage.actionBar(pPlayer, Component.literal("Speaker Mode set to: " + validModes[currentIdx].name()));
                }
                return InteractionResult.SUCCESS;
            } else {
                // The configuration screen opens only on the client; the server does nothing on a
                // plain right-click.
                if (pLevel.isClientSide()) {
                    SoundstageClientInit.openSpeakerConfigScreen(be);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Whether {@code player} may reconfigure {@code speaker}.
     *
     * <p>Unlinked speakers, and speakers whose receiver is not loaded, are always editable;
     * otherwise {@link IAudioReceiver#mayControl} decides.</p>
     */
    public static boolean canEdit(Level level, Player player, SpeakerBlockEntity speaker) {
        BlockPos ctrlPos = speaker.getReceiverPos();
        if (ctrlPos == null) {
            return true;
        }
        // Only a receiver that WorldAccess reports as loaded is consulted; a missing, unloaded or
        // non-receiver block entity at the saved position leaves the speaker editable.
        BlockEntity cEntity = WorldAccess.blockEntityIfLoaded(level, ctrlPos);
        return !(cEntity instanceof IAudioReceiver ctrl) || ctrl.mayControl(player);
    }

    /** Whether this speaker can be restyled; true unless a subclass says otherwise. */
    protected boolean acceptsFinish(BlockState state) {
        return true;
    }

    /**
     * Restyles a speaker with a casing or grille block in hand, or strips its grille with shears.
     */
    protected @NotNull InteractionResult useItemOn(@NotNull ItemStack stack, @NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // Blocks whose acceptsFinish is false, or that have no speaker block entity, let the
        // item's normal use go ahead.
        if (!acceptsFinish(state) || !(level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker)) {
            return ItemUse.PASS;
        }

        boolean removing = stack.getItem() instanceof ShearsItem;
        // A block item can be a casing, a grille, or both; when both checks pass, the casing
        // branch below wins.
        Block material = stack.getItem() instanceof BlockItem bi ? bi.getBlock() : null;
        boolean isCasing = material != null && SpeakerFinish.isCasingMaterial(material);
        boolean isGrille = material != null && SpeakerFinish.isGrilleMaterial(material);

        if (!removing && !isCasing && !isGrille) {
            return ItemUse.PASS;
        }
        // Shears do nothing on a speaker without a grille.
        if (removing && !state.getValue(GRILLE)) {
            return ItemUse.PASS;
        }
        // The client reports SUCCESS without checking the lock; the server makes the real decision
        // and sends the result back.
        if (level.isClientSide()) {
            return ItemUse.SUCCESS;
        }

        // Restyling follows the linked receiver's lock.
        if (!canEdit(level, player, speaker)) {
            PlayerMessage.actionBar(player, Component.literal("Receiver is locked!"));
            // CONSUME ends the interaction so the item is not also placed or used against the
            // locked speaker.
            return ItemUse.CONSUME;
        }

        BlockState newState = state;
        if (removing) {
            newState = state.setValue(GRILLE, false);
            level.playSound(null, pos, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 1f, 1f);
        } else if (isCasing) {
            speaker.setFinish(speaker.getFinish().withCasing(material));
            // The casing changes only the entity's finish, so newState stays equal to state and
            // the update is resent below.
            level.playSound(null, pos, material.defaultBlockState().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1f, 0.9f);
        } else {
            speaker.setFinish(speaker.getFinish().withGrille(material));
            // Block states are shared instances, so setting GRILLE to true on a speaker that
            // already has a grille gives the same state, and the change goes out through the
            // resend branch.
            newState = state.setValue(GRILLE, true);
            level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1f, 1f);
        }
        if (newState != state) {
            // setBlock with flag 3 updates neighbours and clients in one step, and the new finish
            // goes with that update.
            level.setBlock(pos, newState, 3);
        } else {
            // The block state is unchanged; resend so clients pick up the new finish.
            level.sendBlockUpdated(pos, state, state, 3);
        }
        return ItemUse.SUCCESS;
    }

    /**
     * Notify the linked receiver and tear down any active audio routing for the speaker.
     * Only acts on a server level.
     */
    public static void onSpeakerRemoved(Level level, BlockPos pPos) {
        // The receiver lookup reads the receiver position from the speaker's block entity, so this
        // has to be called while that entity still exists at pPos; once it is gone, only the audio
        // state is cleared.
        if (level instanceof ServerLevel serverLevel) {
            // Remove from audio state
            AudioManagerState.removePlayer(pPos, serverLevel);

            // Remove from the Receiver's speaker map
            BlockEntity be = level.getBlockEntity(pPos);
            if (be instanceof SpeakerBlockEntity sbe) {
                BlockPos ctrlPos = sbe.getReceiverPos();
                if (ctrlPos != null) {
                    BlockEntity cEntity = WorldAccess.blockEntityIfLoaded(level, ctrlPos);
                    if (cEntity instanceof ReceiverBlockEntity cbe) {
                        // Removing the position keeps the receiver from listing a speaker that is
                        // gone; setChanged and sendBlockUpdated then save the map and push it to
                        // clients.
                        cbe.getSpeakers().remove(pPos);
                        cbe.setChanged();
                        level.sendBlockUpdated(ctrlPos, cbe.getBlockState(), cbe.getBlockState(), 3);
                    }
                }
            }
        }
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(@NotNull Level pLevel, @NotNull BlockState pState, @NotNull BlockEntityType<T> pBlockEntityType) {
        // One ticker serves every level and block entity type; any block entity that is not a
        // speaker is ignored.
        return (level, pos, state, be) -> {
            if (be instanceof SpeakerBlockEntity speaker) {
                tickSpeaker(level, pos, speaker);
            }
        };
    }

    protected static void tickSpeaker(Level level, BlockPos pos, SpeakerBlockEntity speaker) {
        // Both entry points are called on every tick whatever the side, so each must check the
        // level for itself.
        SpeakerBlockEntity.serverTick(level, pos, speaker);
        SpeakerBlockEntity.clientTick(level, pos, speaker);
    }
}
