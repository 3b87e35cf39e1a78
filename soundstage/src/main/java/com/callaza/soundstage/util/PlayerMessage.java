package com.callaza.soundstage.util;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Messages sent to a single player.
 */
public final class PlayerMessage {

	private PlayerMessage() {}

	/** Shows the message above the hotbar of this player only; does nothing for a null player. */
	public static void actionBar(Player player, Component message) {
		// A null player is accepted, so callers holding an optional player need no check of their
		// own.
		if (player == null) return;
		player.sendOverlayMessage(message);
	}
}
