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

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1820;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.NotNull;

/**
 * Shared base for speaker blocks. The block state carries ROTATION and GRILLE; the finish and
 * settings live on SpeakerBlockEntity.
 */
public abstract class AbstractSpeakerBlock extends class_2237 {
    public static final class_2758 ROTATION = class_2741.field_12532;
    public static final class_2746 GRILLE = class_2746.method_11825("grille");

    // Number of yaw steps a placed speaker snaps to.
    public static final int SPEAKER_FACINGS = 8;

    public AbstractSpeakerBlock(class_4970.class_2251 pProperties) {
        super(pProperties);
        // New speakers start at rotation 0 with the grille on.
        this.method_9590(this.field_10647.method_11664()
                .method_11657(ROTATION, 0)
                .method_11657(GRILLE, true));
    }

    public class_2680 method_9605(class_1750 context) {
        // PlacementFacing owns the rotation math.
        float playerYaw = context.method_8044();
        // Staged fault: flip the placer's yaw so the speaker no longer points toward them.
        if (RigStaging.fault("placement-not-toward-placer")) {
            playerYaw = -playerYaw;
        }
        int rotation = PlacementFacing.rotationToward(playerYaw, SPEAKER_FACINGS);
        return this.method_9564().method_11657(ROTATION, rotation);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Every property the constructor's default state sets must be registered here.
        builder.method_11667(ROTATION, GRILLE);
    }

    @Override
    protected class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state, boolean includeData) {
        // The picked stack copies finish, settings and grille, so placing it reproduces this
        // speaker.
        class_1799 stack = super.method_9574(level, pos, state, includeData);
        if (level.method_8321(pos) instanceof SpeakerBlockEntity speaker) {
            ItemData.setFinish(stack, speaker.getFinish());
            ItemData.setSettings(stack, speaker.settings());
        }
        ItemData.setBlockState(stack, GRILLE, state.method_11654(GRILLE));
        if (RigStaging.fault("link-copied"))
            if (level.method_8321(pos) instanceof SpeakerBlockEntity speaker && speaker.getReceiverPos() != null) {
                class_2487 tag = new class_2487();
                tag.method_10566("rigLink",
                        class_2338.field_25064.encodeStart(class_2509.field_11560,
                                speaker.getReceiverPos()).result().orElseThrow());
                ItemData.setCustomData(stack, tag);
            }
        return stack;
    }

    @Override
    public void method_9567(class_1937 pLevel, class_2338 pPos, class_2680 pState, class_1309 pPlacer, class_1799 pStack) {
        // Placements without a placer skip aim setup entirely.
        if (pPlacer == null) return;
        if (pLevel.method_8321(pPos) instanceof SpeakerBlockEntity speaker) {
            // A fresh placement shares this path; its settings are null.
            SpeakerSettings settings = ItemData.settings(pStack);
            // A fresh item has no settings, so the aim comes from the placer's pitch alone;
            // otherwise the saved aim is passed along.
            PlacementFacing.Aim aim = PlacementFacing.aimAfterPlacement(pPlacer.method_36455(),
                    settings == null ? null : new PlacementFacing.Aim(settings.pitch(), settings.yawOffset()));
            speaker.setPitch(aim.pitch());
            speaker.setYawOffset(aim.yawOffset());
            // Staged fault: restore a receiver link carried on the item.
            if (RigStaging.fault("link-copied")) {
                class_2487 link = ItemData.customData(pStack);
                if (link != null && link.method_10545("rigLink"))
                    class_2338.field_25064.parse(class_2509.field_11560, link.method_10580("rigLink"))
                            .result().ifPresent(speaker::setReceiverPos);
            }
            // Dirty-marking and the resend come after the aim fields are set so the synced copy
            // includes them.
            speaker.method_5431();
            if (!pLevel.method_8608()) pLevel.method_8413(pPos, pState, pState, 3);
        }
    }

    public @NotNull class_2464 method_9604(@NotNull class_2680 pState) {
        return class_2464.field_11455;
    }

    /** The channel modes this speaker may be assigned, in cycle order. */
    public ChannelMode[] getValidModes() {
        // A subclass missing from this chain falls through to mono, left and right.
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
    protected @NotNull class_1269 method_55766(@NotNull class_2680 pState, @NotNull class_1937 pLevel, @NotNull class_2338 pPos, class_1657 pPlayer, @NotNull class_3965 pHit) {
        // A link item in either hand passes the click on so the item's own use handles it.
        if (pPlayer.method_6047().method_7909() instanceof SpeakerLinkItem || pPlayer.method_6079().method_7909() instanceof SpeakerLinkItem) {
            return class_1269.field_5811;
        }
        if (pLevel.method_8321(pPos) instanceof SpeakerBlockEntity be) {
            if (pPlayer.method_5715()) {
                if (!pLevel.method_8608()) {
                    // A linked Receiver may lock edits, and shift-clicking the speaker must not
                    // work around that.
                    if (!canEdit(pLevel, pPlayer, be)) {
                        PlayerMessage.actionBar(pPlayer, class_2561.method_43470("Receiver is locked!"));
                        return class_1269.field_5812;
                    }
                    ChannelMode[] validModes = getValidModes();
                    // A current mode missing from the list resets to index 0. For example, a
                    // satellite in MONO goes to SURROUND_LEFT. LEFT at index 1 moves to RIGHT, and
                    // RIGHT wraps to MONO.
                    int currentIdx = 0;
                    for (int i = 0; i < validModes.length; i++) {
                        if (validModes[i] == be.getChannelMode()) {
                            currentIdx = (i + 1) % validModes.length;
                            break;
                        }
                    }
                    be.setChannelMode(validModes[currentIdx]);
                    be.method_5431();
                    pLevel.method_8413(pPos, pState, pState, 3);
                    PlayerMessage.actionBar(pPlayer, class_2561.method_43470("Speaker Mode set to: " + validModes[currentIdx].name()));
                }
                // Success on both sides, though only the server changes the mode.
                return class_1269.field_5812;
            } else {
                if (pLevel.method_8608()) {
                    // Only the client opens the screen; the server just reports success.
                    SoundstageClientInit.openSpeakerConfigScreen(be);
                }
                return class_1269.field_5812;
            }
        }
        return class_1269.field_5811;
    }

    /**
     * Whether {@code player} may reconfigure {@code speaker}.
     *
     * <p>Unlinked speakers, and speakers whose receiver is not loaded, are always editable;
     * otherwise {@link IAudioReceiver#mayControl} decides.</p>
     */
    public static boolean canEdit(class_1937 level, class_1657 player, SpeakerBlockEntity speaker) {
        class_2338 ctrlPos = speaker.getReceiverPos();
        if (ctrlPos == null) {
            return true;
        }
        class_2586 cEntity = WorldAccess.blockEntityIfLoaded(level, ctrlPos);
        // A receiver that is not loaded, or not an IAudioReceiver, leaves the speaker editable.
        return !(cEntity instanceof IAudioReceiver ctrl) || ctrl.mayControl(player);
    }

    /** Whether this speaker can be restyled; true unless a subclass says otherwise. */
    protected boolean acceptsFinish(class_2680 state) {
        return true;
    }

    /**
     * Restyles a speaker with a casing or grille block in hand, or strips its grille with shears.
     */
    protected @NotNull class_1269 method_55765(@NotNull class_1799 stack, @NotNull class_2680 state, @NotNull class_1937 level, @NotNull class_2338 pos, @NotNull class_1657 player, @NotNull class_1268 hand, @NotNull class_3965 hit) {
        if (!acceptsFinish(state) || !(level.method_8321(pos) instanceof SpeakerBlockEntity speaker)) {
            return ItemUse.PASS;
        }

        boolean removing = stack.method_7909() instanceof class_1820;
        class_2248 material = stack.method_7909() instanceof class_1747 bi ? bi.method_7711() : null;
        boolean isCasing = material != null && SpeakerFinish.isCasingMaterial(material);
        boolean isGrille = material != null && SpeakerFinish.isGrilleMaterial(material);

        // A block counting as both casing and grille is applied as casing, per the branch order
        // below.
        if (!removing && !isCasing && !isGrille) {
            return ItemUse.PASS;
        }
        // Shears do nothing on a speaker without a grille.
        if (removing && !state.method_11654(GRILLE)) {
            return ItemUse.PASS;
        }
        // The client reports success without changing anything; the server applies the edit.
        if (level.method_8608()) {
            return ItemUse.SUCCESS;
        }

        // Restyling follows the linked receiver's lock.
        if (!canEdit(level, player, speaker)) {
            PlayerMessage.actionBar(player, class_2561.method_43470("Receiver is locked!"));
            // CONSUME keeps the locked click from being handled as anything else.
            return ItemUse.CONSUME;
        }

        class_2680 newState = state;
        if (removing) {
            newState = state.method_11657(GRILLE, false);
            level.method_8396(null, pos, class_3417.field_14975, class_3419.field_15245, 1f, 1f);
        } else if (isCasing) {
            speaker.setFinish(speaker.getFinish().withCasing(material));
            level.method_8396(null, pos, material.method_9564().method_26231().method_10598(), class_3419.field_15245, 1f, 0.9f);
        } else {
            speaker.setFinish(speaker.getFinish().withGrille(material));
            newState = state.method_11657(GRILLE, true);
            level.method_8396(null, pos, class_3417.field_15226, class_3419.field_15245, 1f, 1f);
        }
        // Only grille changes alter the block state; a casing swap changes just the entity.
        if (newState != state) {
            level.method_8652(pos, newState, 3);
        } else {
            // The block state is unchanged; resend so clients pick up the new finish.
            level.method_8413(pos, state, state, 3);
        }
        return ItemUse.SUCCESS;
    }

    /**
     * Notify the linked receiver and tear down any active audio routing for the speaker.
     * Only acts on a server level.
     */
    public static void onSpeakerRemoved(class_1937 level, class_2338 pPos) {
        if (level instanceof class_3218 serverLevel) {
            // Remove from audio state
            AudioManagerState.removePlayer(pPos, serverLevel);

            // Remove from the Receiver's speaker map
            class_2586 be = level.method_8321(pPos);
            if (be instanceof SpeakerBlockEntity sbe) {
                class_2338 ctrlPos = sbe.getReceiverPos();
                if (ctrlPos != null) {
                    class_2586 cEntity = WorldAccess.blockEntityIfLoaded(level, ctrlPos);
                    if (cEntity instanceof ReceiverBlockEntity cbe) {
                        cbe.getSpeakers().remove(pPos);
                        cbe.method_5431();
                        level.method_8413(ctrlPos, cbe.method_11010(), cbe.method_11010(), 3);
                    }
                }
            }
        }
    }

    public <T extends class_2586> class_5558<T> method_31645(@NotNull class_1937 pLevel, @NotNull class_2680 pState, @NotNull class_2591<T> pBlockEntityType) {
        // One ticker serves every entity type; only SpeakerBlockEntity instances tick.
        return (level, pos, state, be) -> {
            if (be instanceof SpeakerBlockEntity speaker) {
                tickSpeaker(level, pos, speaker);
            }
        };
    }

    protected static void tickSpeaker(class_1937 level, class_2338 pos, SpeakerBlockEntity speaker) {
        // Both are called every tick on either side.
        SpeakerBlockEntity.serverTick(level, pos, speaker);
        SpeakerBlockEntity.clientTick(level, pos, speaker);
    }
}
