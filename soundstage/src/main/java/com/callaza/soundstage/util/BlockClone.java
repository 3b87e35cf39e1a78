package com.callaza.soundstage.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The item form of a {@link BlockState} -- {@code BlockState.getCloneItemStack}.
 */
public final class BlockClone {

    private BlockClone() {}

    /** The item a player would pull if they middle-clicked this block. */
    public static ItemStack clone(ServerLevel level, BlockPos pos) {
        // The state is read first, but the clone call still needs the level and position as well
        // as the state.
        var state = level.getBlockState(pos);
        // Always ask for the full item, including its data.
        return state.getCloneItemStack(level, pos, true);
    }
}
