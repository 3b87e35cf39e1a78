package com.callaza.soundstage.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The {@link InteractionResult}s a use handler reports to the vanilla use flow, plus a helper to
 * simulate a right click with an item.
 */
public final class ItemUse {

    private ItemUse() {}

    /**
     * Passing falls through to the block's empty-hand use instead of stopping the vanilla use
     * flow.
     */
    public static final InteractionResult PASS = InteractionResult.TRY_WITH_EMPTY_HAND;
    public static final InteractionResult SUCCESS = InteractionResult.SUCCESS;
    public static final InteractionResult CONSUME = InteractionResult.CONSUME;

    /**
     * Uses a fresh stack of {@code item} in the main hand on the block at {@code block}, as a right
     * click would. The caller supplies the hit result.
     */
    public static void rightClickWithItem(ServerLevel level, ServerPlayer player, BlockPos block,
                                          Item item, BlockHitResult hit) {
        // The used stack never comes from the player's inventory, so anything the use consumes
        // comes out of this new stack.
        var held = new ItemStack(item);
        // The returned result is discarded, and the player's real hand contents play no part.
        level.getBlockState(block).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
    }
}
