/*
 * Carries a block position with a pitch and a yaw as a payload. write sends the position, then
 * pitch, then yaw as 4-byte floats, and the buffer constructor reads them back in that order.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class SpeakerAimC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_aim_c2s");
    public static final Type<SpeakerAimC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SpeakerAimC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerAimC2SPacket(buf)
    );

    public final BlockPos pos;
    /**
     * Written and read verbatim with no clamping or wrapping, so out-of-range or non-finite angles
     * reach the receiver unchanged.
     */
    public final float pitch;
    public final float yaw;

    public SpeakerAimC2SPacket(BlockPos pos, float pitch, float yaw) {
        this.pos = pos;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public SpeakerAimC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.pitch = buf.readFloat();
        this.yaw = buf.readFloat();
    }

    /**
     * Pitch precedes yaw; both sides must keep this order, because two swapped floats decode
     * without any error.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeFloat(pitch);
        buf.writeFloat(yaw);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
