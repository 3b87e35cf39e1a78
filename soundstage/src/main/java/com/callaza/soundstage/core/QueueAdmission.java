package com.callaza.soundstage.core;

/**
 * How many of the tracks a load offers may be queued: no more than the playlist limit, and no
 * more than the room left under the queue limit.
 *
 * @param accepted  how many to queue, from the front of the offer
 * @param available how many the load offered
 * @param full      the queue has no room at all, so nothing is queued
 * @param truncated fewer are queued than were offered
 */
public record QueueAdmission(int accepted, int available, boolean full, boolean truncated) {

    /**
     * @param queued      tracks already queued
     * @param maxQueue    the most a queue may hold
     * @param maxPlaylist the most one load may add
     * @param offered     tracks the load brought
     */
    public static QueueAdmission of(int queued, int maxQueue, int maxPlaylist, int offered) {
        // A queue already past the limit (the limit was lowered) has no room, not negative room.
        int room = Math.max(0, maxQueue - queued);
        int available = Math.max(0, offered);
        // For example 95 queued of 100 with a 50-track limit and 200 offered accepts 5 of 200.
        int accepted = Math.min(available, Math.min(Math.max(0, maxPlaylist), room));
        return new QueueAdmission(accepted, available, room == 0, accepted < available);
    }
}
