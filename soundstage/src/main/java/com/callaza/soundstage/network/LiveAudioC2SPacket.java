package com.callaza.soundstage.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Client to server: one Opus packet of live microphone audio.
 */
public class LiveAudioC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "live_audio_c2s");
    public static final Type<LiveAudioC2SPacket> TYPE = new Type<>(ID);

    /**
     * Write and the buffer constructor are private; only this codec reads or writes the packet.
     */
    public static final StreamCodec<FriendlyByteBuf, LiveAudioC2SPacket> STREAM_CODEC = StreamCodec.ofMember(
            LiveAudioC2SPacket::write,
            LiveAudioC2SPacket::new
    );

    /**
     * Held as given; decoding rejects arrays over 1275 bytes, while the byte[] constructor and
     * write do not check the length.
     */
    public final byte[] opus;

    public LiveAudioC2SPacket(byte[] opus) {
        this.opus = opus;
    }

    private LiveAudioC2SPacket(FriendlyByteBuf buf) {
        // 1275 bytes is the largest Opus frame; the cap bounds what a client can send.
        this.opus = buf.readByteArray(1275);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeByteArray(this.opus);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
