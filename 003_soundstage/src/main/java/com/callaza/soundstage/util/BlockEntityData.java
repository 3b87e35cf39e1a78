package com.callaza.soundstage.util;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Saving a block entity's data and loading it back, using the level's registries.
 */
public final class BlockEntityData {
	private BlockEntityData() {
	}

	/** The block entity's full save tag, including its identifying data. */
	public static class_2487 save(class_3218 level, class_2586 blockEntity) {
		// The tag is written with this level's registry access, the same access load uses to read
		// it back.
		return blockEntity.method_38242(level.method_30349());
	}

	/** Creates a block entity at {@code pos} from a saved tag. */
	public static class_2586 load(class_3218 level, class_2338 pos, class_2680 state, class_2487 nbt) {
		// A tag made by save can be read back here because both use the same level's registries.
		return class_2586.method_11005(pos, state, nbt, level.method_30349());
	}
}
