/*
 * Implements a linking tool that works in two clicks: using it on a receiver stores that
 * receiver's packed position in the stack's custom data, and then using it on a speaker or screen
 * binds that block to the stored receiver. Each bind keeps both sides in step. It adds the block
 * to the receiver's speaker or screen list, sets the block's receiver position, and removes the
 * block from a previous receiver when that receiver is loaded. Sneak-use on an already linked
 * speaker or screen undoes the link instead. Speakers may reach the receiver through a chain of
 * linked speakers, while screens are measured against the receiver directly, and a whole
 * multi-screen display is linked or unlinked at once.
 */
package com.callaza.soundstage.item;

import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.LinkTrail;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SpeakerLinkItem extends Item {
  /** How far a linking chain may reach. */
  public static final int MAX_LINK_DISTANCE = 128;
  /** Particle budget for the link trail. */
  private static final int MAX_LINK_TRAIL_PARTICLES = 48;

  public SpeakerLinkItem(Properties properties) {
    super(properties);
  }

  /**
   * A speaker may bind to a receiver if it is within {@link #MAX_LINK_DISTANCE}
   * of the receiver itself OR of any speaker already linked, so a chain of
   * short in-range hops reaches widely spaced speakers.
   */
  private static boolean withinMesh(Level level, BlockPos candidate, BlockPos receiverPos) {
    // Worked example: a speaker 150 blocks from the receiver fails the first test, but if an
    // already linked speaker stands 60 blocks from it, the loop returns true.
    final long maxSqr = (long) MAX_LINK_DISTANCE * MAX_LINK_DISTANCE;
    if (candidate.distSqr(receiverPos) <= maxSqr) return true;
    // The chain is only followed when the receiver's block entity is loaded; otherwise only the
    // direct distance counts.
    if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity rbe) {
      for (BlockPos linked : rbe.getSpeakers()) {
        // The candidate itself is skipped, so an already linked speaker cannot pass the test with
        // its own zero distance.
        if (!linked.equals(candidate) && candidate.distSqr(linked) <= maxSqr) return true;
      }
    }
    return false;
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    Level level = context.getLevel();
    // The client just reports success; all reads and writes of links run on the server.
    if (level.isClientSide()) return InteractionResult.SUCCESS;

    Player player = context.getPlayer();
    if (player == null) return InteractionResult.PASS;
    BlockPos pos = context.getClickedPos();
    BlockEntity be = level.getBlockEntity(pos);
    ItemStack stack = context.getItemInHand();

    // Sneaking only unlinks a speaker or screen that already has a receiver. Otherwise, including
    // on a Party Box, the click falls through to the linking branches below.
    if (player.isShiftKeyDown()) {
      if (be instanceof SpeakerBlockEntity sbe && !(be instanceof PartyBoxBlockEntity) && sbe.getReceiverPos() != null) {
        return unlinkSpeaker(level, player, pos, sbe);
      }
      if (be instanceof ScreenBlockEntity scr && scr.getReceiverPos() != null) {
        return unlinkDisplay(level, player, pos, scr);
      }
    }

    if (be instanceof ReceiverBlockEntity) {
      // --- Anchored Link: Save Receiver Position to Item ---
      CompoundTag tag = ItemData.customData(stack);
      // Reusing the existing tag keeps any other custom data on the stack. The anchor is never
      // cleared after a link, so one receiver can be linked to many speakers in turn, and clicking
      // another receiver replaces the anchor.
      if (tag == null) tag = new CompoundTag();
      tag.putLong("ReceiverPos", pos.asLong());
      ItemData.setCustomData(stack, tag);
      PlayerMessage.actionBar(player, Component.literal("Receiver position saved. Click a speaker to link."));
      return InteractionResult.SUCCESS;

    } else if (be instanceof SpeakerBlockEntity sbe) {
      // --- Instantaneous Link: Bind to Item Anchor ---
      if (be instanceof PartyBoxBlockEntity) {
        PlayerMessage.actionBar(player, Component.literal("Party Boxes are standalone speakers and cannot be linked!"));
        return InteractionResult.SUCCESS;
      }

      CompoundTag tag = ItemData.customData(stack);
      if (tag != null && tag.contains("ReceiverPos")) {
        // The 0 default is never used, because contains was checked first.
        BlockPos receiverPos = BlockPos.of(SaveView.reader(tag).getLong("ReceiverPos", 0));

        // The checks run in the order distance, speaker lock, receiver lock, and nothing is
        // changed until all three pass.
        if (!withinMesh(level, pos, receiverPos)) {
          PlayerMessage.actionBar(player, Component.literal("Too far from the receiver or any speaker already linked to it (max " + MAX_LINK_DISTANCE + " blocks)."));
          return InteractionResult.SUCCESS;
        }

        if (!AbstractSpeakerBlock.canEdit(level, player, sbe)) {
          PlayerMessage.actionBar(player, Component.literal("This speaker's receiver is locked!"));
          return InteractionResult.SUCCESS;
        }

        BlockEntity maybeR = WorldAccess.blockEntityIfLoaded(level, receiverPos);
        // If the receiver isn't loaded, this lock test is skipped, but the else branch below then
        // refuses the link.
        if (maybeR instanceof ReceiverBlockEntity target && !target.mayControl(player)) {
          PlayerMessage.actionBar(player, Component.literal("That receiver is locked!"));
          return InteractionResult.SUCCESS;
        }

        if (maybeR instanceof ReceiverBlockEntity rbe) {
          // Cleanup existing link if it's moving
          BlockPos oldReceiverPos = sbe.getReceiverPos();
          // Relinking to the same receiver skips this step. If the old receiver is not loaded, its
          // speaker list is left as it is.
          if (oldReceiverPos != null && !oldReceiverPos.equals(receiverPos)) {
            BlockEntity oldREntity = WorldAccess.blockEntityIfLoaded(level, oldReceiverPos);
            if (oldREntity instanceof ReceiverBlockEntity oldR) {
              oldR.getSpeakers().remove(pos);
              oldR.setChanged();
              level.sendBlockUpdated(oldReceiverPos, oldREntity.getBlockState(), oldREntity.getBlockState(), 3);
            }
          }

          // Link to the new receiver.
          if (!rbe.getSpeakers().contains(pos)) {
            rbe.getSpeakers().add(pos);
            rbe.setChanged();
            level.sendBlockUpdated(receiverPos, maybeR.getBlockState(), maybeR.getBlockState(), 3);
          }

          sbe.setReceiverPos(receiverPos);
          sbe.setChanged();
          // The speaker's own side is written last, after both receiver lists are updated.
          level.sendBlockUpdated(pos, sbe.getBlockState(), sbe.getBlockState(), 3);

          PlayerMessage.actionBar(player, Component.literal("Speaker linked to Receiver!"));

          // Particle trail from the speaker back to its receiver.
          if (level instanceof ServerLevel serverLevel) {
            double[] trail = LinkTrail.sample(pos.getX(), pos.getY(), pos.getZ(),
                receiverPos.getX(), receiverPos.getY(), receiverPos.getZ(),
                MAX_LINK_TRAIL_PARTICLES);
            // LinkTrail.sample returns coordinates as flat x, y, z triples, hence the step of 3.
            // Each point gets one dust particle with no spread and no speed.
            for (int i = 0; i < trail.length; i += 3) {
              serverLevel.sendParticles(DustParticleOptions.REDSTONE,
                  trail[i], trail[i + 1], trail[i + 2], 1, 0, 0, 0, 0);
            }
          }
          return InteractionResult.SUCCESS;
        } else {
          // This path falls through to the final SUCCESS without changing anything.
          PlayerMessage.actionBar(player, Component.literal("That receiver is gone or too far away to link right now."));
        }
      } else {
        PlayerMessage.actionBar(player, Component.literal("Click a Receiver first to begin linking."));
      }
    } else if (be instanceof ScreenBlockEntity displayScreen) {
      CompoundTag tag = ItemData.customData(stack);
      if (tag != null && tag.contains("ReceiverPos")) {
        BlockPos receiverPos = BlockPos.of(SaveView.reader(tag).getLong("ReceiverPos", 0));

        final long maxSqr = (long) MAX_LINK_DISTANCE * MAX_LINK_DISTANCE;
        // Screens get no mesh chaining. Only the clicked screen's direct distance to the receiver
        // is checked, not each member's distance.
        if (pos.distSqr(receiverPos) > maxSqr) {
          PlayerMessage.actionBar(player, Component.literal("Too far from the receiver (max " + MAX_LINK_DISTANCE + " blocks)."));
          return InteractionResult.SUCCESS;
        }

        BlockEntity maybeR = WorldAccess.blockEntityIfLoaded(level, receiverPos);
        if (maybeR instanceof ReceiverBlockEntity rbe) {
          if (!rbe.mayControl(player)) {
            PlayerMessage.actionBar(player, Component.literal("That receiver is locked!"));
            return InteractionResult.SUCCESS;
          }

          // The whole display links as one — every member to the same receiver.
          Direction facing = displayScreen.getBlockState().getValue(ScreenBlock.FACING);
          // findDisplay and memberPositions use the clicked screen's facing to list the positions
          // of every screen in the display it belongs to.
          DisplayLayout layout = ScreenBlockEntity.findDisplay(level, pos, facing);
          List<BlockPos> members = ScreenBlockEntity.memberPositions(pos, facing, layout);

          // Lock is all-or-nothing: abort before touching anything.
          Set<BlockPos> checkedOldReceivers = new HashSet<>();
          // Each distinct old receiver is checked once, because the set's add returns false on a
          // repeat and short-circuits the rest of the condition. Members that aren't loaded
          // screens are skipped, and old receivers that aren't loaded are not checked.
          for (BlockPos member : members) {
            if (!(WorldAccess.blockEntityIfLoaded(level, member) instanceof ScreenBlockEntity screenBE)) continue;
            BlockPos oldReceiverPos = screenBE.getReceiverPos();
            if (oldReceiverPos != null && !oldReceiverPos.equals(receiverPos)
                && checkedOldReceivers.add(oldReceiverPos)
                && WorldAccess.blockEntityIfLoaded(level, oldReceiverPos) instanceof ReceiverBlockEntity oldR
                && !oldR.mayControl(player)) {
              PlayerMessage.actionBar(player, Component.literal("One of this display's receivers is locked!"));
              return InteractionResult.SUCCESS;
            }
          }

          int count = 0;
          for (BlockPos member : members) {
            if (!(WorldAccess.blockEntityIfLoaded(level, member) instanceof ScreenBlockEntity screenBE)) continue;
            BlockPos oldReceiverPos = screenBE.getReceiverPos();
            // A member moving from another loaded receiver is first removed from that receiver's
            // screen list.
            if (oldReceiverPos != null && !oldReceiverPos.equals(receiverPos)
                && WorldAccess.blockEntityIfLoaded(level, oldReceiverPos) instanceof ReceiverBlockEntity oldR) {
              oldR.getScreens().remove(member);
              oldR.setChanged();
              level.sendBlockUpdated(oldReceiverPos, oldR.getBlockState(), oldR.getBlockState(), 3);
            }
            // Unlike the speaker path, the new receiver is marked changed and updated only once,
            // after the loop, rather than once per member.
            if (!rbe.getScreens().contains(member)) rbe.getScreens().add(member);
            screenBE.setReceiverPos(receiverPos);
            count++;
          }
          rbe.setChanged();
          level.sendBlockUpdated(receiverPos, rbe.getBlockState(), rbe.getBlockState(), 3);

          PlayerMessage.actionBar(player, Component.literal(
              count == 1 ? "Screen linked to Receiver!" : "Display linked to Receiver (" + count + " screens)!"));
          return InteractionResult.SUCCESS;
        } else {
          PlayerMessage.actionBar(player, Component.literal("That receiver is gone or too far away to link right now."));
          return InteractionResult.SUCCESS;
        }
      } else {
        PlayerMessage.actionBar(player, Component.literal("Click a Receiver first to begin linking."));
        return InteractionResult.SUCCESS;
      }
    }
    return InteractionResult.SUCCESS;
  }

  private static InteractionResult unlinkSpeaker(Level level, Player player, BlockPos pos, SpeakerBlockEntity sbe) {
    // The caller has already excluded Party Boxes and unlinked speakers, so sbe has a receiver
    // position here.
    if (!AbstractSpeakerBlock.canEdit(level, player, sbe)) {
      PlayerMessage.actionBar(player, Component.literal("This speaker's receiver is locked!"));
      return InteractionResult.SUCCESS;
    }
    BlockPos receiverPos = sbe.getReceiverPos();
    // A receiver that isn't loaded keeps its list, but the speaker side is cleared either way.
    if (receiverPos != null && WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity rbe) {
      rbe.getSpeakers().remove(pos);
      rbe.setChanged();
      level.sendBlockUpdated(receiverPos, rbe.getBlockState(), rbe.getBlockState(), 3);
    }
    sbe.setReceiverPos(null);
    sbe.setChanged();
    level.sendBlockUpdated(pos, sbe.getBlockState(), sbe.getBlockState(), 3);
    PlayerMessage.actionBar(player, Component.literal("Speaker unlinked."));
    return InteractionResult.SUCCESS;
  }

  /**
   * Mirrors the display linking path: find the whole display, check the lock of every current
   * receiver, then clear each member.
   */
  public static InteractionResult unlinkDisplay(Level level, Player player, BlockPos pos, ScreenBlockEntity scr) {
    Direction facing = scr.getBlockState().getValue(ScreenBlock.FACING);
    DisplayLayout layout = ScreenBlockEntity.findDisplay(level, pos, facing);
    List<BlockPos> members = ScreenBlockEntity.memberPositions(pos, facing, layout);

    // Lock is all-or-nothing: abort before touching anything.
    Set<BlockPos> checkedReceivers = new HashSet<>();
    for (BlockPos member : members) {
      if (!(WorldAccess.blockEntityIfLoaded(level, member) instanceof ScreenBlockEntity screenBE)) continue;
      BlockPos receiverPos = screenBE.getReceiverPos();
      // A display may span several receivers, and each distinct one is checked once for control
      // permission before anything is changed.
      if (receiverPos != null && checkedReceivers.add(receiverPos)
          && WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity rbe
          && !rbe.mayControl(player)) {
        PlayerMessage.actionBar(player, Component.literal("One of this display's receivers is locked!"));
        return InteractionResult.SUCCESS;
      }
    }

    int count = 0;
    for (BlockPos member : members) {
      if (!(WorldAccess.blockEntityIfLoaded(level, member) instanceof ScreenBlockEntity screenBE)) continue;
      BlockPos receiverPos = screenBE.getReceiverPos();
      // Members without a receiver are skipped and not counted.
      if (receiverPos == null) continue;

      if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity rbe) {
        rbe.getScreens().remove(member);
        rbe.setChanged();
        level.sendBlockUpdated(receiverPos, rbe.getBlockState(), rbe.getBlockState(), 3);
      }

      screenBE.setReceiverPos(null);
      count++;
    }

    PlayerMessage.actionBar(player, Component.literal("Display unlinked (" + count + " screens)."));
    return InteractionResult.SUCCESS;
  }
}
