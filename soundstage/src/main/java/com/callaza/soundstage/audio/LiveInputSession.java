/*
 * Records one player's live share into one receiver: the sharer's id and name, the level and
 * position, the receiving scheduler, and a LiveInputBuffer whose clock starts when the session is
 * built. Each session takes its id from a shared counter. end fixes the reason once, logs the
 * buffer's packet counters, closes the buffer, removes the session from LiveInputSessions and, if
 * the reason asks for it, has the sharer told.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.LiveInputBuffer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One share at one receiver: the buffer, the receiver it feeds, and the player sharing.
 */
public final class LiveInputSession {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Why a share ended, whether the sharer is told, and the message key to tell them with.
     */
    public enum End {
        /**
         * STOPPED tells the sharer but has no message key, while LEFT, MOVED and SERVER_STOPPING
         * do not tell the sharer at all.
         */
        STOPPED(true, null),
        LEFT(false, null),
        MOVED(false, null),
        WENT_QUIET(true, "chat.soundstage.share.ended.quiet"),
        RECEIVER_MOVED_ON(true, "chat.soundstage.share.ended.receiver"),
        PAUSED(true, "chat.soundstage.share.ended.paused"),
        RECEIVER_GONE(true, "chat.soundstage.share.ended.gone"),
        FAILED(true, "chat.soundstage.share.ended.failed"),
        SERVER_STOPPING(false, null);

        final boolean tellSharer;
        final String messageKey;

        End(boolean tellSharer, String messageKey) {
            this.tellSharer = tellSharer;
            this.messageKey = messageKey;
        }
    }

    private static final AtomicLong IDS = new AtomicLong();

    /**
     * incrementAndGet runs before the value is read, so the first session gets 1 and no two
     * sessions in this JVM share an id.
     */
    private final long id = IDS.incrementAndGet();
    private final UUID sharer;
    private final String sharerName;
    private final ServerLevel level;
    private final BlockPos pos;
    private final TrackScheduler scheduler;
    private final LiveInputBuffer buffer = new LiveInputBuffer(System.nanoTime());
    private final AtomicReference<End> ended = new AtomicReference<>();

    LiveInputSession(final ServerPlayer sharer, final ServerLevel level, final BlockPos pos,
                     final TrackScheduler scheduler) {
        this.sharer = sharer.getUUID();
        this.sharerName = sharer.getGameProfile().name();
        this.level = level;
        // Stores an immutable copy, so a mutable position passed in cannot move the session later.
        this.pos = pos.immutable();
        this.scheduler = scheduler;
    }

    public long id() {
        return id;
    }

    public UUID sharer() {
        return sharer;
    }

    public String sharerName() {
        return sharerName;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    TrackScheduler scheduler() {
        return scheduler;
    }

    public LiveInputBuffer buffer() {
        return buffer;
    }

    public boolean isEnded() {
        return ended.get() != null;
    }

    public End endReason() {
        // Null while the session is still running.
        return ended.get();
    }

    /** Ends the session. Idempotent: only the first reason counts. */
    void end(final End reason) {
        // A repeated or concurrent call loses the compare-and-set and returns before logging or
        // closing, so the buffer is closed exactly once.
        if (!ended.compareAndSet(null, reason)) {
            return;
        }
        LOGGER.info("Share from {} on receiver {} ended: {} "
                        + "({} packets received, {} refused, {} skipped, {} underruns)",
                sharerName, pos, reason,
                buffer.accepted(), buffer.refused(), buffer.skipped(), buffer.underruns());
        buffer.close();
        // Forgotten only after the buffer is closed.
        LiveInputSessions.forget(this);
        // For example, WENT_QUIET tells the sharer with the quiet key, while LEFT only forgets the
        // session.
        if (reason.tellSharer) LiveInputSessions.tellSharerEnded(this, reason);
    }
}
