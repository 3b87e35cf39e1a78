/*
 * Record payload holding a block position and a choice string, with private read and write methods
 * wired into STREAM_CODEC so the wire format is the position followed by the string.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public record SubtitleChoiceC2SPacket(BlockPos pos, String choice) implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "subtitle_choice_c2s");
    public static final Type<SubtitleChoiceC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SubtitleChoiceC2SPacket> STREAM_CODEC =
            StreamCodec.ofMember(SubtitleChoiceC2SPacket::write, SubtitleChoiceC2SPacket::read);

    private static SubtitleChoiceC2SPacket read(FriendlyByteBuf buf) {
        // The 64-character limit matches write, and decoding rejects a longer string rather than
        // cutting it.
        return new SubtitleChoiceC2SPacket(buf.readBlockPos(), buf.readUtf(64));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // writeUtf refuses a choice longer than 64 characters, so callers must keep choice keys
        // that short.
        buf.writeUtf(choice, 64);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
