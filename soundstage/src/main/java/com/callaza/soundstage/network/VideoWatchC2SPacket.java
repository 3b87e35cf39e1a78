/*
 * Sends a block position and a boolean flag from client to server as a custom payload identified
 * as "soundstage:video_watch_c2s". STREAM_CODEC encodes through write and decodes through read,
 * which must handle the two fields in the same order.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/** Tells the server whether this client is watching the receiver at {@code receiverPos}. */
public record VideoWatchC2SPacket(BlockPos receiverPos, boolean watching) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "video_watch_c2s");
    public static final Type<VideoWatchC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, VideoWatchC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
        VideoWatchC2SPacket::write,
        VideoWatchC2SPacket::read
    );

    private static VideoWatchC2SPacket read(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the position is read before the flag,
        // matching the order write uses.
        return new VideoWatchC2SPacket(buf.readBlockPos(), buf.readBoolean());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        // The flag follows the position; swapping these two writes without changing read would
        // decode garbage.
        buf.writeBoolean(watching);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
