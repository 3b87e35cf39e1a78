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

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A remote for an A/V receiver: sneak-use it on a receiver to link it, then use it to open
 * that receiver's controls while within control range. Sneak-using it on anything else does
 * nothing.
 *
 * <p>Linking copies the casing block of the receiver it points at, so the remote wears that
 * finish.
 */
public class RemoteItem extends Item {

    /** The most recent client-side use, so the hand holding it can flash. */
    private static volatile long flashNanos;
    /**
     * The time and hand are written separately, so a reader may briefly see a new time with the
     * previous hand.
     */
    private static volatile InteractionHand flashHand;

    public RemoteItem(Properties properties) {
        super(properties);
    }

    /** The {@link System#nanoTime()} of the most recent use of a remote on the client. */
    public static long flashNanos() {
        return flashNanos;
    }

    public static InteractionHand flashHand() {
        return flashHand;
    }

    private static void flashed(InteractionHand hand) {
        flashNanos = System.nanoTime();
        flashHand = hand;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Without sneaking, PASS lets the ordinary use, opening the linked receiver, take over.
        if (player == null || !player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        // The client always reports success to flash the hand; only the server decides whether to
        // link.
        if (level.isClientSide()) {
            flashed(context.getHand());
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.getClickedPos();
        ItemStack stack = context.getItemInHand();
        if (level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            // The click is consumed without linking when this player may not control the receiver.
            if (!receiver.mayControl(player)) {
                return InteractionResult.SUCCESS;
            }
            // Look like the receiver: copy its casing block so the item wears that finish.
            ItemData.setFinish(stack, SpeakerFinish.DEFAULT.withCasing(receiver.getFinish().casingBlock()));
            // Stored immutable so later changes to the clicked position don't move the link.
            ItemData.setRemoteLink(stack, GlobalPos.of(level.dimension(), pos.immutable()));
            return InteractionResult.SUCCESS;
        }
        // Sneak-using it on anything that isn't a linkable receiver does nothing.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            flashed(hand);
        } else if (player instanceof ServerPlayer serverPlayer) {
            open(serverPlayer, stack);
        }
        // Success on both sides; the server is the one that opens the receiver.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static void open(ServerPlayer player, ItemStack stack) {
        GlobalPos link = ItemData.remoteLink(stack);
        if (link == null) {
            // Not linked yet: tell the player how, rather than doing nothing.
            PlayerMessage.actionBar(player, Component.literal("Link this remote: sneak and use it on an A/V receiver"));
            return;
        }
        ServerLevel level = Players.level(player);
        // The link records its dimension, so a receiver at the same coordinates elsewhere is never
        // opened.
        if (!level.dimension().equals(link.dimension())) {
            return; // a receiver in another dimension can't be opened from here
        }
        BlockPos pos = link.pos();
        // Range is checked before the world is looked up.
        if (!IAudioReceiver.withinControlRange(player, pos)) {
            return;
        }
        BlockEntity found = WorldAccess.blockEntityIfLoaded(level, pos);
        if (found instanceof ReceiverBlockEntity receiver) {
            if (!receiver.mayControl(player)) {
                return;
            }
            Network.sendToPlayer(player, new RemoteOpenS2CPacket(pos));
        }
        // Unloaded or a different block there now: nothing to open.
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                 TooltipFlag flag) {
        describe(stack, tooltip::add);
    }

    /** Tells the player where the remote points, or how to link it. */
    private static void describe(ItemStack stack, Consumer<Component> tooltip) {
        GlobalPos link = ItemData.remoteLink(stack);
        if (link == null) {
            tooltip.accept(Component.translatable("tooltip.soundstage.remote.not_linked")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("tooltip.soundstage.remote.how")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        BlockPos pos = link.pos();
        tooltip.accept(Component.translatable("tooltip.soundstage.remote.linked")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.soundstage.remote.where",
                pos.getX(), pos.getY(), pos.getZ(), dimensionName(link))
                .withStyle(ChatFormatting.GRAY));
    }

    /** A dimension id as a short readable name ("minecraft:the_nether" -> "Nether"). */
    private static String dimensionName(GlobalPos link) {
        String path = link.dimension().location().getPath();
        if (path.startsWith("the_")) {
            // Only a leading "the_" is dropped.
            path = path.substring(4);
        }
        StringBuilder name = new StringBuilder();
        // The namespace is not shown, so the same path in two namespaces reads the same;
        // "deep/dark_caves" becomes "Deep Dark Caves", and empty pieces from doubled separators
        // are skipped.
        for (String word : path.split("[_/]")) {
            if (word.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
