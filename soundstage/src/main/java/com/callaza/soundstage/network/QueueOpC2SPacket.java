/*
 * Carries a block position, one of four queue actions, an entry id and a target index as a
 * payload. write and the buffer constructor handle the fields in the same order: position, action,
 * 8-byte entry id, then the index as a VarInt.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class QueueOpC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "queue_op_c2s");
    public static final Type<QueueOpC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, QueueOpC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new QueueOpC2SPacket(buf)
    );

    /**
     * Sent by ordinal through writeEnum, so reordering or inserting constants changes the action
     * that every encoded value decodes to.
     */
    public enum Action { MOVE, REMOVE, CLEAR, PLAY_NOW }

    public final BlockPos pos;
    public final Action action;
    public final long entryId;
    public final int targetIndex;

    public QueueOpC2SPacket(BlockPos pos, Action action, long entryId, int targetIndex) {
        this.pos = pos;
        this.action = action;
        this.entryId = entryId;
        this.targetIndex = targetIndex;
    }

    public QueueOpC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        this.entryId = buf.readLong();
        this.targetIndex = buf.readVarInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        buf.writeLong(entryId);
        // Negative indices are clamped before sending, so -1 arrives as 0; the reader applies no
        // clamp of its own.
        buf.writeVarInt(Math.max(0, targetIndex));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
