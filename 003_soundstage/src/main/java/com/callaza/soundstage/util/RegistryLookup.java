package com.callaza.soundstage.util;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Raw registry lookups from string ids.
 */
public final class RegistryLookup {
	private RegistryLookup() {
	}

	/** The registered block for {@code id}, e.g. {@code "minecraft:anvil"}. */
	public static class_2248 block(String id) {
		// No existence check here; an unknown id yields whatever the registry returns for a
		// missing entry, unlike Registered.block.
		return class_7923.field_41175.method_63535(class_2960.method_12829(id));
	}

	/** The registered item for {@code id}, e.g. {@code "minecraft:stone"}. */
	public static class_1792 item(String id) {
		// Same as block: an unknown id is not rejected and yields the registry's fallback.
		return class_7923.field_41178.method_63535(class_2960.method_12829(id));
	}
}
