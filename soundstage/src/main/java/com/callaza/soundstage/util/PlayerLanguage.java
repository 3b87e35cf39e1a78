package com.callaza.soundstage.util;

/**
 * The client's UI language, as known for a player.
 */
public interface PlayerLanguage {

	/** The player's language. */
	String soundstage$language();
}
