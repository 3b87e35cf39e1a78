package com.callaza.soundstage.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity lookups that never force a chunk to load.
 */
public final class WorldAccess {

    private WorldAccess() {}

    /**
     * Any block entity at {@code pos}, but only from an already-loaded chunk; {@code null} otherwise.
     */
    @Nullable
    public static BlockEntity blockEntityIfLoaded(Level level, BlockPos pos) {
        // isLoaded is checked first, so getBlockEntity never runs on a position whose chunk is not
        // already loaded.
        return level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
    }
}
