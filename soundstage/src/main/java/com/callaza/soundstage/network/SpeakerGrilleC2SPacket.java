/*
 * Carries a block position and a single boolean flag as a payload. write sends the position and
 * then the flag as one byte, and the buffer constructor reads them in the same order.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class SpeakerGrilleC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_grille_c2s");
    public static final Type<SpeakerGrilleC2SPacket> TYPE = new Type<>(ID);
    /**
     * Uses write and the buffer constructor as encoder and decoder, so both must change together
     * when fields are added.
     */
    public static final StreamCodec<FriendlyByteBuf, SpeakerGrilleC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerGrilleC2SPacket(buf)
    );

    public final BlockPos pos;
    public final boolean grille;

    public SpeakerGrilleC2SPacket(BlockPos pos, boolean grille) {
        this.pos = pos;
        this.grille = grille;
    }

    public SpeakerGrilleC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.grille = buf.readBoolean();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(grille);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returning the shared TYPE lets this payload be matched to the codec registered under the
        // same ID.
        return TYPE;
    }
}
