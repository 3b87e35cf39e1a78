package com.callaza.soundstage.util;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Registry lookup from string ids that fails on unknown ids.
 */
public final class Registered {
	private Registered() {
	}

	/**
	 * The registered block for {@code id}, e.g. {@code "minecraft:anvil"}.
	 *
	 * @throws IllegalArgumentException if no block is registered under {@code id}
	 */
	public static class_2248 block(String id) {
		class_2960 identifier = class_2960.method_60654(id);
		// Checking membership first turns an unknown id into an exception instead of the
		// registry's fallback for a missing entry.
		if (!class_7923.field_41175.method_10250(identifier)) {
			throw new IllegalArgumentException("no block " + id);
		}
		return class_7923.field_41175.method_63535(identifier);
	}
}
