/*
 * Carries a single block position as a payload, identified by the soundstage namespace and its own
 * path. STREAM_CODEC decodes bytes through the buffer constructor and encodes through write, so
 * those two must handle the same fields in the same order.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class MediaBrowseRequestC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "media_browse_request_c2s");
    public static final Type<MediaBrowseRequestC2SPacket> TYPE = new Type<>(ID);
    /**
     * Encoding goes through write and decoding through the buffer constructor, so a field added to
     * one must be added to the other.
     */
    public static final StreamCodec<FriendlyByteBuf, MediaBrowseRequestC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new MediaBrowseRequestC2SPacket(buf)
    );

    public final BlockPos pos;

    public MediaBrowseRequestC2SPacket(BlockPos pos) {
        this.pos = pos;
    }

    public MediaBrowseRequestC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
