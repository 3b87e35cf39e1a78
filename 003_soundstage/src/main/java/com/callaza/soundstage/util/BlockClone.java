package com.callaza.soundstage.util;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Models "pick this block into a builder's inventory" on the server, without
 * touching the client.
 */
public final class BlockClone {
	private BlockClone() {
	}

	/** The block-pick result for the block at {@code pos}, including its data. */
	public static class_1799 clone(class_3218 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		// Passing true is what makes the picked stack carry the block's data, as this method
		// promises.
		return state.method_65171(level, pos, true);
	}
}
