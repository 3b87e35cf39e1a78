package dev.calbevel.armalib.platform;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.commands.CommandSourceStack;

/** Server operator checks. */
public final class Operators {

	/** Permission level at which a player counts as a server operator. */
	private static final int OP_PERMISSION_LEVEL = 2;

	private Operators() {
	}

	/** Whether the player is a server operator. */
	public static boolean isOperator(Player player) {
		return player.hasPermissions(OP_PERMISSION_LEVEL);
	}

	/** A command-source requirement that only operators pass. */
	public static Predicate<CommandSourceStack> requirement() {
		// Each call returns a new lambda that captures only the constant, so callers may pass it
		// straight to a command requirement.
		return source -> source.hasPermission(OP_PERMISSION_LEVEL);
	}

	/** Whether the command source has operator permission. */
	public static boolean isOperator(CommandSourceStack source) {
		// Reuses the command predicate, so the player-independent check and command gating always
		// use the same permission level.
		return requirement().test(source);
	}
}
