package com.callaza.soundstage.core;

import java.util.Set;

/**
 * The live speaker state a platform keeps, through which {@link SpeakerDispatch} reconciles speakers.
 */
public interface SpeakerHost {
	/** The speakers currently remembered as attached. */
	Set<SpeakerId> heldSpeakers();

	/**
	 * When true, a held speaker is released in reconcile even if it is still targeted, and it is
	 * begun again if targeted.
	 */
	boolean needsRestart(SpeakerId id);

	/** Whether the remembered speaker's channel has been lost. */
	boolean hasLostItsChannel(SpeakerId id);

	/**
	 * Asked for every target after any begin. False routes the audio to traceWithoutChannel.
	 */
	boolean hasChannel(SpeakerId id);

	/** Releases the speaker and forgets it. */
	void release(SpeakerId id);

	/** Attaches the speaker and remembers it. Called only when it is not held. */
	void begin(SpeakerId id);

	/** Handles the audio for a targeted speaker with no channel. */
	void traceWithoutChannel(SpeakerId id, byte[] stereoPcm, long sequence);

	/** Called once at the end of every reconcile. */
	void keepAlive();
}
