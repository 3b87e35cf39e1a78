/*
 * Carries a block position and a delay in milliseconds as a payload, written by write and read
 * back by the buffer constructor in that order, with the delay as a VarInt.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class SpeakerDelayC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_delay_c2s");
    public static final Type<SpeakerDelayC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SpeakerDelayC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerDelayC2SPacket(buf)
    );

    public final BlockPos pos;
    public final int delayMs;

    public SpeakerDelayC2SPacket(BlockPos pos, int delayMs) {
        this.pos = pos;
        this.delayMs = delayMs;
    }

    public SpeakerDelayC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.delayMs = buf.readVarInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // Clamps negatives before sending, so -50 ms arrives as 0; the reader applies no clamp of
        // its own, and there is no upper bound.
        buf.writeVarInt(Math.max(0, delayMs));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
