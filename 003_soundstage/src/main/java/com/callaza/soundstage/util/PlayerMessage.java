package com.callaza.soundstage.util;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

/**
 * The action-bar feedback the mod sends players.
 */
public final class PlayerMessage {
	private PlayerMessage() {
	}

	/** Show {@code message} on the player's action bar; does nothing without a player. */
	public static void actionBar(class_1657 player, class_2561 message) {
		// A null player is accepted so callers without a player need not check first.
		if (player == null) {
			return;
		}
		// Passing true shows the text on the action bar instead of in chat.
		player.method_7353(message, true);
	}
}
