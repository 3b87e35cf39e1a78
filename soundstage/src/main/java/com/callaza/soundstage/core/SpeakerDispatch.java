package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.List;

/** The shared reconcile shape behind speaker reconciliation. */
public final class SpeakerDispatch {
	private SpeakerDispatch() {}

	/**
	 * Releases speakers no longer targeted (or needing a restart), begins those targeted but not held, and
	 * traces the audio to targeted speakers without a channel. The platform-specific parts are supplied by the host.
	 *
	 * @param targets speakers to attach
	 * @param stereoPcm stereo bytes to trace
	 * @param sequence stream sequence of {@code stereoPcm}
	 */
	public static void reconcile(SpeakerHost host, List<SpeakerId> targets, byte[] stereoPcm, long sequence) {
		// A snapshot so releasing never mutates under iteration.
		for (SpeakerId held : new ArrayList<>(host.heldSpeakers())) {
			// Releasing happens before beginning. A held speaker that needs a restart and is still
			// targeted is therefore begun again in the loop below within the same call.
			if (!targets.contains(held) || host.needsRestart(held)) host.release(held);
		}
		for (SpeakerId target : targets) {
			// The held set is read again for each target, because release and begin change it.
			boolean held = host.heldSpeakers().contains(target);
			if (held && host.hasLostItsChannel(target)) {
				host.release(target); // a lost channel is released and begun afresh
				held = false;
			}
			if (!held) host.begin(target);
			// This is checked after begin, so a speaker that was just begun but has no channel
			// still gets this sequence traced.
			if (!host.hasChannel(target)) host.traceWithoutChannel(target, stereoPcm, sequence);
		}
		host.keepAlive();
	}
}
