/*
 * Carries a block position and an integer fit mode as a payload, encoded by write and decoded by
 * the buffer constructor in that order. The fit mode travels as a VarInt with no range check on
 * either side, so whatever value is sent is the value received.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class ScreenFitModeC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "screen_fit_mode_c2s");
    public static final Type<ScreenFitModeC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, ScreenFitModeC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new ScreenFitModeC2SPacket(buf)
    );

    public final BlockPos pos;
    /**
     * Plain int; a negative value still encodes, but it takes the full five VarInt bytes.
     */
    public final int fitMode;

    public ScreenFitModeC2SPacket(BlockPos pos, int fitMode) {
        this.pos = pos;
        this.fitMode = fitMode;
    }

    public ScreenFitModeC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.fitMode = buf.readVarInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(fitMode);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
