/*
 * Carries one block position under the display_unlink_c2s id. STREAM_CODEC sends it through write
 * and builds it back with the buffer constructor, so the wire form is that single encoded
 * BlockPos.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class DisplayUnlinkC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "display_unlink_c2s");
    public static final Type<DisplayUnlinkC2SPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, DisplayUnlinkC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            DisplayUnlinkC2SPacket::new
    );

    public final BlockPos pos;

    public DisplayUnlinkC2SPacket(BlockPos pos) {
        this.pos = pos;
    }

    public DisplayUnlinkC2SPacket(FriendlyByteBuf buf) {
        // Reads exactly the one BlockPos that write emits, so the two must change together.
        this.pos = buf.readBlockPos();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
