/*
 * Carries one block position from server to client as a custom payload identified as
 * "soundstage:remote_open_s2c". STREAM_CODEC pairs the instance write with the static read, so the
 * position is the only data on the wire and both sides must stay in step.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public record RemoteOpenS2CPacket(BlockPos receiverPos) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "remote_open_s2c");
    public static final Type<RemoteOpenS2CPacket> TYPE = new Type<>(ID);
    /**
     * ofMember takes the encoder first and the decoder second; a field written but not read, or
     * the reverse, would misalign the buffer.
     */
    public static final StreamCodec<FriendlyByteBuf, RemoteOpenS2CPacket> STREAM_CODEC = StreamCodec.ofMember(
        RemoteOpenS2CPacket::write,
        RemoteOpenS2CPacket::read
    );

    private static RemoteOpenS2CPacket read(FriendlyByteBuf buf) {
        return new RemoteOpenS2CPacket(buf.readBlockPos());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the static TYPE built from ID, so every instance reports the same payload type.
        return TYPE;
    }
}
