package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side player and level lifecycle events: joining, leaving, and moving between levels on
 * respawn or dimension change.
 *
 * <p>{@link #fireJoin} latches that a join happened, and {@link #fireLeave} does nothing until it
 * has, so a leave is always preceded by a join.
 *
 * <p>{@link #RESPAWN} carries both players so a handler can keep state across the respawn;
 * {@link #LEVEL_CHANGED} fires only when the level instance actually changes.
 */
public final class ClientPlayerEvents {

	/** Fired when the client player joins. */
	public static final Event<Join> JOIN = Event.create("client join");

	/** Fired when the client player leaves. Never fires without a preceding {@link #JOIN}. */
	public static final Event<Leave> LEAVE = Event.create("client leave");

	/** Fired when the client hands over to a new player, with the old and the new player. */
	public static final Event<Respawn> RESPAWN = Event.create("client respawn");

	/** Fired after {@link #RESPAWN} when the player moved to a different level instance. */
	public static final Event<LevelChanged> LEVEL_CHANGED = Event.create("client level changed");

	/** Whether a join has been fired without a matching leave. */
	private static volatile boolean joined;

	private ClientPlayerEvents() {
	}

	/** Fires {@link #JOIN} and records that the player has joined. */
	public static void fireJoin(LocalPlayer player) {
		// Set before invoking, so even if a listener throws, the matching leave still fires later.
		joined = true;
		JOIN.invoke(l -> l.on(player));
	}

	/** Fires {@link #LEAVE} if, and only if, the player had joined — so teardown mirrors setup. */
	public static void fireLeave(LocalPlayer player) {
		if (!joined) {
			return;
		}
		// Cleared before invoking, so a repeated leave, even one triggered from a listener, does
		// nothing.
		joined = false;
		LEAVE.invoke(l -> l.on(player));
	}

	/**
	 * Fires a respawn when the client hands over to a new player, and a level-change when that moved
	 * to another level instance.
	 */
	public static void fireRespawn(LocalPlayer oldPlayer, LocalPlayer newPlayer) {
		// Ignored before any join, when either player is null, and when the same instance is
		// passed as old and new.
		if (!joined || oldPlayer == null || newPlayer == null || oldPlayer == newPlayer) {
			return;
		}

		// Both levels are read before listeners run, so a listener cannot alter what the
		// comparison sees.
		ClientLevel oldLevel = (ClientLevel) (Object) oldPlayer.level();
		ClientLevel newLevel = (ClientLevel) (Object) newPlayer.level();
		try {
			RESPAWN.invoke(l -> l.on(oldPlayer, newPlayer));
		} finally {
			// In the finally, so a RESPAWN listener that throws cannot suppress the level change;
			// instances are compared by identity.
			if (oldLevel != newLevel) {
				LEVEL_CHANGED.invoke(l -> l.on(oldLevel, newLevel));
			}
		}
	}

	@FunctionalInterface
	public interface Join {
		void on(LocalPlayer player);
	}

	@FunctionalInterface
	public interface Leave {
		void on(LocalPlayer player);
	}

	@FunctionalInterface
	public interface Respawn {
		void on(LocalPlayer oldPlayer, LocalPlayer newPlayer);
	}

	@FunctionalInterface
	public interface LevelChanged {
		void on(ClientLevel oldLevel, ClientLevel newLevel);
	}
}
