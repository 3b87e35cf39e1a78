/*
 * Carries a block position, one of sixteen control actions and three general-purpose arguments as
 * a payload. Every packet writes all five fields in the same order whatever the action, and the
 * buffer constructor reads them back in that order. The shorter constructors fill the omitted
 * trailing arguments with an empty string and zeros.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class SpeakerControlC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_control_c2s");
    public static final Type<SpeakerControlC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SpeakerControlC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerControlC2SPacket(buf)
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Encoded by ordinal through writeEnum, so the order of these constants is part of the wire
     * format.
     */
    public enum Action {
        PLAY_PAUSE,
        SKIP,
        SET_VOLUME,
        QUEUE,
        REQUEST_SYNC,
        CLOSE_SYNC,
        STOP,
        TOGGLE_LOOP,
        TOGGLE_SHUFFLE,
        TOGGLE_LOCK,
        SEEK,
        SHARE_START,
        SHARE_STOP,
        TOGGLE_PICTURE,
        TOGGLE_LEVELLING,
        CHOOSE_AUDIO
    }

    public final BlockPos pos;
    public final Action action;
    public final String stringData;
    public final int intData;
    public final long longData;

    /**
     * Delegates with an empty string, 0 and 0L, so write always has a non-null string to encode.
     */
    public SpeakerControlC2SPacket(BlockPos pos, Action action) {
        this(pos, action, "", 0, 0L);
    }

    public SpeakerControlC2SPacket(BlockPos pos, Action action, String stringData, int intData) {
        this(pos, action, stringData, intData, 0L);
    }

    public SpeakerControlC2SPacket(BlockPos pos, Action action, String stringData, int intData, long longData) {
        this.pos = pos;
        this.action = action;
        this.stringData = stringData;
        this.intData = intData;
        this.longData = longData;
    }

    public SpeakerControlC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        this.stringData = buf.readUtf();
        this.intData = buf.readInt();
        this.longData = buf.readLong();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        buf.writeUtf(stringData);
        // Uses a fixed 4-byte int and an 8-byte long rather than VarInts, so packet size depends
        // only on the string, not on the numeric argument values.
        buf.writeInt(intData);
        buf.writeLong(longData);
    }
}
