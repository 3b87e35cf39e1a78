/*
 * Static one-line wrappers that hide the player method calls behind readable names.
 */
package com.callaza.soundstage.util;

import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Small helpers around player methods.
 */
public final class Players {
	private Players() {}

	public static class_3218 level(class_3222 player) {
		return player.method_51469();
	}

	public static String language(class_3222 player) {
		// The cast requires the player to implement PlayerLanguage, otherwise it throws
		// ClassCastException.
		return ((PlayerLanguage) player).soundstage$language();
	}

	public static String name(class_1657 player) {
		return player.method_7334().getName();
	}

	public static void teleportTo(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
		player.method_14251(level, x, y, z, yaw, pitch);
	}
}
