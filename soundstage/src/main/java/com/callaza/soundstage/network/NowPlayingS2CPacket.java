/*
 * Carries a block position plus title, artist and artwork URL text as a payload, each string
 * capped at MAX_TEXT characters. The codec encodes through toBytes and decodes through the buffer
 * constructor, both taking the position first and then the three strings. Lombok adds getters and
 * a four-argument constructor in field order.
 */
package com.callaza.soundstage.network;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

@Getter
@AllArgsConstructor
public class NowPlayingS2CPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "now_playing");
    public static final Type<NowPlayingS2CPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, NowPlayingS2CPacket> STREAM_CODEC = CustomPacketPayload.codec(
            (packet, buf) -> packet.toBytes(buf),
            buf -> new NowPlayingS2CPacket(buf)
    );

    /**
     * Shared by writer and reader: readUtf rejects a string longer than this, so the writer
     * truncates first.
     */
    private static final int MAX_TEXT = 256;

    public final BlockPos receiverPos;
    public final String title;
    public final String artist;
    public final String artworkUrl;

    public NowPlayingS2CPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        this.title = buf.readUtf(MAX_TEXT);
        this.artist = buf.readUtf(MAX_TEXT);
        this.artworkUrl = buf.readUtf(MAX_TEXT);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        buf.writeUtf(truncate(title), MAX_TEXT);
        buf.writeUtf(truncate(artist), MAX_TEXT);
        buf.writeUtf(truncate(artworkUrl), MAX_TEXT);
    }

    /**
     * Maps null to an empty string and cuts longer text to its first MAX_TEXT characters, so a
     * 300-character title goes out as 256 and writeUtf never sees text over the limit.
     */
    private static String truncate(String value) {
        if (value == null) return "";
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
