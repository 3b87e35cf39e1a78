/*
 * Payload pairing a block position with an integer range, registered under TYPE and serialized by
 * STREAM_CODEC, which encodes through write and decodes through the buffer constructor. Both must
 * keep the same order, with the position first and then the range as a VarInt.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class SpeakerRangeC2SPacket implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_range_c2s");
    public static final Type<SpeakerRangeC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SpeakerRangeC2SPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpeakerRangeC2SPacket::write, SpeakerRangeC2SPacket::new);

    public final BlockPos pos;
    public final int range;

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public SpeakerRangeC2SPacket(BlockPos pos, int range) {
        this.pos = pos;
        this.range = range;
    }

    public SpeakerRangeC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // A VarInt takes one byte for values 0 to 127, while a negative range still round-trips
        // but takes five bytes.
        this.range = buf.readVarInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(range);
    }
}
