/*
 * Payload carrying a block position and a volume as an integer percentage, with STREAM_CODEC
 * writing through write and reading back through the buffer constructor. The two must stay
 * mirrored, position then VarInt, or decoding reads the wrong bytes.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class SpeakerVolumeC2SPacket implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_volume_c2s");
    public static final Type<SpeakerVolumeC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SpeakerVolumeC2SPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpeakerVolumeC2SPacket::write, SpeakerVolumeC2SPacket::new);

    public final BlockPos pos;
    /**
     * Not range-checked here: any int, including negatives or values above 100, round-trips
     * unchanged.
     */
    public final int volumePercent;

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public SpeakerVolumeC2SPacket(BlockPos pos, int volumePercent) {
        this.pos = pos;
        this.volumePercent = volumePercent;
    }

    public SpeakerVolumeC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // Read order matches write, so a packet built with a position and 75 decodes to the same
        // position and 75.
        this.volumePercent = buf.readVarInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(volumePercent);
    }
}
