package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.LiveInputBuffer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One live input share: a player's audio fed into a receiver's scheduler for as long
 * as the share lasts.
 */
public final class LiveInputSession {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Why a session stopped; decides what the sharer is told and what is logged. */
    public enum End {
        /** The sharer stopped the share. */
        STOPPED(true, null),
        /** The sharer left the server: nobody to tell. */
        LEFT(false, null),
        /** The sharer began another share, which replaced this one. */
        MOVED(false, null),
        /** Audio input went quiet. */
        WENT_QUIET(true, "chat.soundstage.share.ended.quiet"),
        /** The receiver moved on to something else. */
        RECEIVER_MOVED_ON(true, "chat.soundstage.share.ended.receiver"),
        /** The receiver was paused. */
        PAUSED(true, "chat.soundstage.share.ended.paused"),
        /** The receiver is gone. */
        RECEIVER_GONE(true, "chat.soundstage.share.ended.gone"),
        /** The feed failed. */
        FAILED(true, "chat.soundstage.share.ended.failed"),
        /** The server is stopping. */
        SERVER_STOPPING(false, null);

        /** Whether the sharer is told that the share ended. */
        final boolean tellSharer;
        /** Chat message shown to the sharer, or null for none. */
        final String messageKey;

        End(boolean tellSharer, String messageKey) {
            this.tellSharer = tellSharer;
            this.messageKey = messageKey;
        }
    }

    /**
     * Ids are shared by all sessions in the JVM and start at 1.
     */
    private static final AtomicLong IDS = new AtomicLong();

    /** Identifies this session, so the client can tell it from another attempt. */
    private final long id = IDS.incrementAndGet();
    private final UUID sharer;
    private final String sharerName;
    private final class_3218 level;
    private final class_2338 pos;
    private final TrackScheduler scheduler;
    private final LiveInputBuffer buffer;
    /** Null while alive; the first ending reason is kept. */
    private final AtomicReference<End> ended = new AtomicReference<>();

    LiveInputSession(class_3222 sharer, class_3218 level, class_2338 pos, TrackScheduler scheduler) {
        this.sharer = sharer.method_5667();
        this.sharerName = sharer.method_7334().name();
        this.level = level;
        this.pos = pos.method_10062();
        this.scheduler = scheduler;
        // The buffer's clock starts when the session is created.
        this.buffer = new LiveInputBuffer(System.nanoTime());
    }

    /** What the acknowledgement carries, so the client can tell this attempt's from another's. */
    public long id() { return id; }

    public UUID sharer() { return sharer; }

    public String sharerName() { return sharerName; }

    public class_3218 level() { return level; }

    public class_2338 pos() { return pos; }

    /** The scheduler this share feeds. */
    TrackScheduler scheduler() { return scheduler; }

    /** Where incoming packets land. */
    public LiveInputBuffer buffer() { return buffer; }

    /**
     * True from the first end() call onward, even before its logging and cleanup have finished.
     */
    public boolean isEnded() { return ended.get() != null; }

    /** Null while the session is running. */
    public End endReason() { return ended.get(); }

    /**
     * Marks the session over, once; a second ending does nothing.
     *
     * <p>May be reached from several threads; the compare-and-set makes the ending
     * happen exactly once.
     */
    void end(End reason) {
        // The first reason wins. A later end() returns here, so the stats are logged, the buffer
        // closed and the sharer told only once.
        if (!ended.compareAndSet(null, reason)) return;
        // Logged before close(), so the counters are read while the buffer is still open.
        LOGGER.info("Share from {} on receiver {} ended: {} ({} packets received, {} refused, {} skipped, {} underruns)",
                sharerName, pos, reason, buffer.accepted(), buffer.refused(),
                buffer.skipped(), buffer.underruns());
        buffer.close();
        // Removes only this exact session. A session already replaced by a newer one leaves the
        // newer mapping alone.
        LiveInputSessions.forget(this);
        // LEFT, MOVED and SERVER_STOPPING tell no one.
        if (reason.tellSharer) LiveInputSessions.tellSharerEnded(this, reason);
    }
}
