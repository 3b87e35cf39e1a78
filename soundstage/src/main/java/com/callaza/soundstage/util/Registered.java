package com.callaza.soundstage.util;

import net.minecraft.world.level.block.Block;
import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.BuiltInRegistries;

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
	public static Block block(String id) {
		Identifier identifier = Identifier.parse(id);
		// Checking membership first turns an unknown id into an exception instead of the
		// registry's fallback for a missing entry.
		if (!BuiltInRegistries.BLOCK.containsKey(identifier)) {
			throw new IllegalArgumentException("no block " + id);
		}
		return BuiltInRegistries.BLOCK.getValue(identifier);
	}
}
