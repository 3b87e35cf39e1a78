// Stand-in for Minecraft's LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isLoaded(BlockPos pos);
}
