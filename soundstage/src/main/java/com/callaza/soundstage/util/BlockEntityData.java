package com.callaza.soundstage.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;

/**
 * Saving a block entity's data and loading it back, using the level's registries.
 */
public final class BlockEntityData {
	private BlockEntityData() {
	}

	/** The block entity's full save tag, including its identifying data. */
	public static CompoundTag save(ServerLevel level, BlockEntity blockEntity) {
		// The tag is written with this level's registry access, the same access load uses to read
		// it back.
		return blockEntity.saveWithFullMetadata(level.registryAccess());
	}

	/** Creates a block entity at {@code pos} from a saved tag. */
	public static BlockEntity load(ServerLevel level, BlockPos pos, BlockState state, CompoundTag nbt) {
		// A tag made by save can be read back here because both use the same level's registries.
		return BlockEntity.loadStatic(pos, state, nbt, level.registryAccess());
	}
}
