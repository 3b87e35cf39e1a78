package com.callaza.soundstage.util;

import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player convenience helpers: level, language, profile name, hotbar selection
 * and teleporting.
 */
public final class Players {
	private Players() {
	}

	/** The level a player is in. */
	public static ServerLevel level(ServerPlayer player) {
		return player.level();
	}

	/** The player's language code, e.g. {@code "en_us"}. */
	public static String language(ServerPlayer player) {
		return player.clientInformation().language();
	}

	/** The player's profile name. */
	public static String name(Player player) {
		return player.getGameProfile().name();
	}

	/** Select a hotbar slot. */
	public static void selectHotbarSlot(Inventory inventory, int slot) {
		// The slot is passed straight through, with no range check here.
		inventory.setSelectedSlot(slot);
	}

	/**
	 * Teleports the player into {@code level} at the given position and rotation.
	 * Passing an empty flag set makes all coordinates absolute.
	 */
	public static void teleportTo(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
		// The target level is passed explicitly, so this also moves the player between levels.
		player.teleportTo(level, x, y, z, Set.of(), yaw, pitch, true);
	}
}
