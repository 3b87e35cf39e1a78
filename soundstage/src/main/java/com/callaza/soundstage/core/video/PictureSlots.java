package com.callaza.soundstage.core.video;

import java.util.HashSet;
import java.util.Set;

/**
 * The holders of picture worker slots.
 */
public final class PictureSlots {
	private final Set<Object> holders = new HashSet<>();

	/**
	 * Takes a slot if one is free under {@code limit} (no limit when it is 0 or less). A
	 * holder that already has one keeps it, whatever the limit now is.
	 */
	public synchronized boolean take(Object holder, int limit) {
		// Holders are matched by equals and hashCode. One already in keeps its slot even when the
		// limit has since dropped.
		if (holders.contains(holder)) return true;
		if (limit > 0 && holders.size() >= limit) return false;
		holders.add(holder);
		return true;
	}

	/**
	 * Takes a slot through the admission controller, so a refusal says why. A holder that
	 * already has one keeps it without being asked.
	 */
	public synchronized PictureAdmission.Answer take(Object holder, int ceiling,
			PictureAdmission admission, long nowNanos, PictureAdmission.Room room) {
		if (holders.contains(holder)) {
			return new PictureAdmission.Answer(PictureAdmission.Kind.ADMITTED, null);
		}
		// The count passed leaves this holder out; it is only added once admitted.
		var answer = admission.decide(holders.size(), ceiling, nowNanos, room);
		if (answer.admitted()) holders.add(holder);
		return answer;
	}

	public synchronized boolean holds(Object holder) {
		return holders.contains(holder);
	}

	public synchronized void release(Object holder) {
		holders.remove(holder);
	}

	public synchronized int taken() {
		return holders.size();
	}

}
