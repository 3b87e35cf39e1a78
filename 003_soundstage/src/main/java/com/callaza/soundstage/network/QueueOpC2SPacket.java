/*
 * Asks the server to change the queue of the receiver at pos by moving, removing, clearing or
 * playing an entry now. Fields go on the wire as position, action, entry id and target index, and
 * the buffer constructor reads them back in that order. entryId and targetIndex are written for
 * every action, whichever one it is.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server request to mutate the queue at this receiver.
 */
public class QueueOpC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "queue_op_c2s");

    public static final class_8710.class_9154<QueueOpC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_2540, QueueOpC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    QueueOpC2SPacket::new
            );

    /**
     * The action is encoded through the enum helpers by constant, so inserting or reordering
     * constants changes which action a received value means.
     */
    public enum Action {
        MOVE, REMOVE, CLEAR, PLAY_NOW
    }

    public final class_2338 pos;
    public final Action action;
    /** Queue entry id. */
    public final long entryId;
    /** Target index for MOVE; written as non-negative. */
    public final int targetIndex;

    public QueueOpC2SPacket(class_2338 pos, Action action, long entryId, int targetIndex) {
        this.pos = pos;
        this.action = action;
        this.entryId = entryId;
        this.targetIndex = targetIndex;
    }

    public QueueOpC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.action = buf.method_10818(Action.class);
        // The entry id travels as a full long through readLong, matching method_52974 in write.
        this.entryId = buf.readLong();
        this.targetIndex = buf.method_10816();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10817(action);
        buf.method_52974(entryId);
        // Negative indices are clamped before writing, so -3 is sent as 0. A packet built here
        // never delivers a negative target index, though the local field still holds -3.
        buf.method_10804(Math.max(0, targetIndex));
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
