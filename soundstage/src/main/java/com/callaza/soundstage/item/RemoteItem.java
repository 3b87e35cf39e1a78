/*
 * Implements a handheld remote that remembers one receiver and asks the client to open that
 * receiver's remote screen. Sneak-use on a block runs useOn, which on the server writes the
 * receiver's position and casing into the stack. A plain use runs use, which on the server reads
 * that link back, checks dimension, range, loading and control permission, and then sends
 * RemoteOpenS2CPacket. Client-side calls only record the hand and time in the static fields for
 * the flash effect, and the tooltip reads the same stored link.
 */
package com.callaza.soundstage.item;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.network.RemoteOpenS2CPacket;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.Players;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.network.Network;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The remote. Dual-use: <b>sneak + click an A/V receiver</b> to link it;
 * <b>click the air</b> to open the amplifier remote — but only for the linked
 * receiver (not linked → a status line, no GUI). Tracks the last client-side
 * click's hand + time for a flash effect.
 */
public class RemoteItem extends Item {

  /** Volatile — written on the client on remote use, read elsewhere on the client. */
  private static volatile long flashNanos;
  /**
   * Null until the first client-side use of the remote.
   */
  private static volatile InteractionHand flashHand;

  public RemoteItem(Properties properties) {
    super(properties);
  }

  /**
   * The value comes from System.nanoTime, so it only means something as a difference from another
   * nanoTime reading: now minus flashNanos() gives the age of the last click. It is 0 before any
   * click.
   */
  public static long flashNanos() {
    return flashNanos;
  }

  public static InteractionHand flashHand() {
    return flashHand;
  }

  /**
   * Called only from the client branches of useOn and use, so these statics reflect the local
   * player's clicks.
   */
  private static void flashed(InteractionHand hand) {
    flashNanos = System.nanoTime();
    flashHand = hand;
  }

  // ── linking (sneak + click a receiver) ───────────────────────────

  @Override
  public InteractionResult useOn(UseOnContext context) {
    Player player = context.getPlayer();
    // Linking needs sneaking. A null player or a plain click returns PASS, and nothing is linked.
    if (player == null || !player.isSecondaryUseActive()) return InteractionResult.PASS;
    Level level = context.getLevel();
    // The client only flashes; the link itself is written on the server below.
    if (level.isClientSide()) { flashed(context.getHand()); return InteractionResult.SUCCESS; }

    BlockPos pos = context.getClickedPos();
    ItemStack stack = context.getItemInHand();
    // Clicking anything but a receiver, or a receiver the player may not control, still returns
    // SUCCESS, leaves the stack unchanged and shows no message.
    if (!(level.getBlockEntity(pos) instanceof ReceiverBlockEntity rbe)) return InteractionResult.SUCCESS;
    if (!rbe.mayControl(player)) return InteractionResult.SUCCESS;

    // Only the casing is copied from the receiver; every other part of the finish comes from
    // SpeakerFinish.DEFAULT.
    ItemData.setFinish(stack, SpeakerFinish.DEFAULT.withCasing(rbe.getFinish().casingBlock()));
    // immutable() keeps the stored position from following later changes if the clicked BlockPos
    // is a mutable one.
    ItemData.setRemoteLink(stack, GlobalPos.of(level.dimension(), pos.immutable()));
    return InteractionResult.SUCCESS;
  }

  // ── opening (click the air) ──────────────────────────────────────

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    if (level.isClientSide()) { flashed(hand); return InteractionResult.SUCCESS; }
    // Only a ServerPlayer can be sent the open packet; any other player gets SUCCESS with no
    // effect.
    if (player instanceof ServerPlayer sp) open(sp, player.getItemInHand(hand));
    return InteractionResult.SUCCESS;
  }

  private static void open(ServerPlayer player, ItemStack stack) {
    GlobalPos link = ItemData.remoteLink(stack);
    if (link == null) {
      PlayerMessage.actionBar(player, Component.literal("Link this remote: sneak and use it on an A/V receiver"));
      return;
    }
    // cross-dimension: the remote only drives its linked receiver when that
    // receiver is in the player's own dimension and still within control range.
    ServerLevel level = Players.level(player);
    // After the missing-link case, each failed check returns without a message, so the player
    // simply sees nothing open.
    if (!level.dimension().equals(link.dimension())) return;
    BlockPos pos = link.pos();
    if (!IAudioReceiver.withinControlRange(player, pos)) return;
    // If the position holds no loaded receiver block entity, nothing is sent.
    if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof ReceiverBlockEntity rbe) {
      if (!rbe.mayControl(player)) return;
      // Only the receiver's position travels in the packet.
      Network.sendToPlayer(player, new RemoteOpenS2CPacket(pos));
    }
  }

  // ── tooltip ──────────────────────────────────────────────────────

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
      Consumer<Component> tooltip, TooltipFlag flag) {
    describe(stack, tooltip);
  }

  private static void describe(ItemStack stack, Consumer<Component> tooltip) {
    GlobalPos link = ItemData.remoteLink(stack);
    if (link == null) {
      tooltip.accept(Component.translatable("tooltip.soundstage.remote.not_linked").withStyle(ChatFormatting.GRAY));
      tooltip.accept(Component.translatable("tooltip.soundstage.remote.how").withStyle(ChatFormatting.GRAY));
    } else {
      BlockPos p = link.pos();
      tooltip.accept(Component.translatable("tooltip.soundstage.remote.linked").withStyle(ChatFormatting.GRAY));
      // The where line takes four arguments: the x, y and z of the stored position, then the
      // readable dimension name.
      tooltip.accept(Component.translatable("tooltip.soundstage.remote.where", p.getX(), p.getY(), p.getZ(), dimensionName(link))
          .withStyle(ChatFormatting.GRAY));
    }
  }

  /** Friendly dimension name from the stored link, e.g. "minecraft:the_nether" → "Nether". */
  private static String dimensionName(GlobalPos link) {
    String path = link.dimension().identifier().getPath();
    // Only a leading the_ is stripped. The rest is split on underscores and slashes and each word
    // is capitalised, so overworld gives Overworld and the_end gives End. Empty pieces from
    // doubled separators are skipped, so a__b gives A B.
    if (path.startsWith("the_")) path = path.substring(4);
    StringBuilder out = new StringBuilder();
    for (String word : path.split("[_/]")) {
      if (word.isEmpty()) continue;
      if (out.length() > 0) out.append(' ');
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }
}
