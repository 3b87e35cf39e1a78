package com.callaza.soundstage.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Looks up blocks and items in the built-in registries by their id string.
 */
public final class RegistryLookup {

	private RegistryLookup() {}

	public static Block block(String id) {
		// A malformed id makes tryParse return null, and that null is passed straight to the
		// registry.
		return BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(id));
	}

	public static Item item(String id) {
		return BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
	}
}
