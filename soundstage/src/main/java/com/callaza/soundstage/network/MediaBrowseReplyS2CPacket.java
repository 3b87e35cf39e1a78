/*
 * Carries a block position, a list of names and a truncated flag. write emits the list as a VarInt
 * count followed by each name under a 200-character limit, then the flag. The buffer constructor
 * reads the same fields back in the same order.
 */
package com.callaza.soundstage.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Server to client: the names found by a media browse. {@code truncated} is set when the listing was
 * cut short.
 */
public class MediaBrowseReplyS2CPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "media_browse_reply_s2c");
    public static final Type<MediaBrowseReplyS2CPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, MediaBrowseReplyS2CPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            MediaBrowseReplyS2CPacket::new
    );

    public final BlockPos pos;
    public final List<String> names;
    public final boolean truncated;

    public MediaBrowseReplyS2CPacket(BlockPos pos, List<String> names, boolean truncated) {
        this.pos = pos;
        // A null list becomes an immutable empty List.of(); any other list is kept without a copy,
        // so later changes by the caller show through.
        this.names = names == null ? List.of() : names;
        this.truncated = truncated;
    }

    public MediaBrowseReplyS2CPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // The count comes from the sender and is used as the new list's initial capacity.
        int size = buf.readVarInt();
        List<String> read = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Reads each name under the same 200-character limit that write passes to writeUtf.
            read.add(buf.readUtf(200));
        }
        this.names = read;
        this.truncated = buf.readBoolean();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeVarInt(this.names.size());
        for (String name : this.names) {
            buf.writeUtf(name, 200);
        }
        buf.writeBoolean(this.truncated);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
