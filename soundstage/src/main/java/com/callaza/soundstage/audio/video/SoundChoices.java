package com.callaza.soundstage.audio.video;

import org.jetbrains.annotations.Nullable;

/**
 * Sound-language choices for this playback's clip.
 */
public interface SoundChoices {
	/** The preferred sound language, or {@code null} if none is set. */
	@Nullable
	String language();

	/** The track previously chosen for {@code key}, or {@code null} if none. */
	@Nullable
	String trackChoice(String key);

	/** Mark this clip's choices as offered. */
	void offered();
}
