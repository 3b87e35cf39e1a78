package com.callaza.soundstage.util;

import java.util.Set;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Player convenience helpers: level, language, profile name, hotbar selection
 * and teleporting.
 */
public final class Players {
	private Players() {
	}

	/** The level a player is in. */
	public static class_3218 level(class_3222 player) {
		return player.method_51469();
	}

	/** The player's language code, e.g. {@code "en_us"}. */
	public static String language(class_3222 player) {
		return player.method_53823().comp_1951();
	}

	/** The player's profile name. */
	public static String name(class_1657 player) {
		return player.method_7334().name();
	}

	/** Select a hotbar slot. */
	public static void selectHotbarSlot(class_1661 inventory, int slot) {
		// The slot is passed straight through, with no range check here.
		inventory.method_61496(slot);
	}

	/**
	 * Teleports the player into {@code level} at the given position and rotation.
	 * Passing an empty flag set makes all coordinates absolute.
	 */
	public static void teleportTo(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
		// The target level is passed explicitly, so this also moves the player between levels.
		player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
	}
}
