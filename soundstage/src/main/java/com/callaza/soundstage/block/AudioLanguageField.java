package com.callaza.soundstage.block;

import com.callaza.soundstage.core.video.AudioChoice;

import dev.calbevel.armalib.platform.block.SaveView;

import org.jetbrains.annotations.Nullable;

/**
 * Saves and loads the sound-language preference an audio block remembers.
 */
public final class AudioLanguageField {
	/** The shared NBT key the sound-language preference is stored under. */
	static final String KEY = "audioLanguage";
	
	private AudioLanguageField() {}
	
	/** Persist {@code language}; an empty string means "none chosen". */
	public static void save(SaveView.Writer out, @Nullable String language) {
		// The key is always written. A null preference is stored as an empty string.
		out.putString(KEY, language == null ? "" : language);
	}
	
	/** The stored preference, normalized through {@link AudioChoice#languageTag}. */
	@Nullable
	public static String load(SaveView.Reader in) {
		// A missing key reads as empty, the same as a saved null, before normalizing.
		return AudioChoice.languageTag(in.getString(KEY, ""));
	}
}
