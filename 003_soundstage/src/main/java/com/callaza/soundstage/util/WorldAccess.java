package com.callaza.soundstage.util;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;

import org.jetbrains.annotations.Nullable;

/**
 * Block-entity access that does not reach into unloaded positions.
 */
public final class WorldAccess {
	private WorldAccess() {
	}

	/**
	 * The block entity at {@code pos}, or {@code null} if there is none or the
	 * position is not loaded.
	 */
	@Nullable
	public static class_2586 blockEntityIfLoaded(class_1937 level, class_2338 pos) {
		// The loaded check comes first so the lookup is never made for a position that is not
		// loaded.
		return level.method_8477(pos) ? level.method_8321(pos) : null;
	}
}
