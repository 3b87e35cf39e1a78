/*
 * Encodes and decodes the display packet field by field in a fixed order. Title, author and
 * artwork URL are cut to MAX_TEXT characters before writing and are read back under the same
 * limit. A missing artwork URL travels as an empty string, which decoding turns back into null.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server to client: the media display info for a receiver, tagged with a {@link #generation}.
 * A packet with {@link #clear} set wipes the display.
 */
public class DisplayInfoS2CPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "display_info_s2c");
    public static final Type<DisplayInfoS2CPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, DisplayInfoS2CPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            DisplayInfoS2CPacket::new
    );

    /**
     * Character limit shared by write and the read side for title, author and artwork URL.
     */
    private static final int MAX_TEXT = 256;

    public final BlockPos receiverPos;
    public final int generation;
    public final String title;
    public final String author;
    @Nullable
    public final String artworkUrl;
    public final long durationMillis;
    public final boolean stream;
    public final boolean pictureExpected;
    public final boolean clear;

    public DisplayInfoS2CPacket(BlockPos receiverPos, int generation, String title, String author, @Nullable String artworkUrl, long durationMillis, boolean stream, boolean pictureExpected, boolean clear) {
        this.receiverPos = receiverPos;
        this.generation = generation;
        // A null title or author becomes an empty string, while artworkUrl keeps null as its
        // marker for no artwork.
        this.title = title == null ? "" : title;
        this.author = author == null ? "" : author;
        this.artworkUrl = artworkUrl;
        this.durationMillis = durationMillis;
        this.stream = stream;
        this.pictureExpected = pictureExpected;
        this.clear = clear;
    }

    /**
     * A packet that wipes the receiver's display.
     */
    public static DisplayInfoS2CPacket clear(BlockPos receiverPos, int generation) {
        // A clear packet carries empty text, no artwork, zero duration and both flags false apart
        // from clear.
        return new DisplayInfoS2CPacket(receiverPos, generation, "", "", null, 0L, false, false, true);
    }

    public DisplayInfoS2CPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        this.generation = buf.readVarInt();
        this.title = buf.readUtf(MAX_TEXT);
        this.author = buf.readUtf(MAX_TEXT);
        String artwork = buf.readUtf(MAX_TEXT);
        // An empty string decodes to null, so a URL sent as the empty string also arrives as null.
        this.artworkUrl = artwork.isEmpty() ? null : artwork;
        this.durationMillis = buf.readLong();
        this.stream = buf.readBoolean();
        this.pictureExpected = buf.readBoolean();
        this.clear = buf.readBoolean();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.receiverPos);
        // As a VarInt, a small non-negative generation is short on the wire: 5 takes one byte and
        // 300 takes two.
        buf.writeVarInt(this.generation);
        buf.writeUtf(truncate(this.title), MAX_TEXT);
        buf.writeUtf(truncate(this.author), MAX_TEXT);
        // A null URL is written as an empty string, which the reading constructor maps back to
        // null.
        buf.writeUtf(truncate(this.artworkUrl == null ? "" : this.artworkUrl), MAX_TEXT);
        buf.writeLong(this.durationMillis);
        buf.writeBoolean(this.stream);
        buf.writeBoolean(this.pictureExpected);
        buf.writeBoolean(this.clear);
    }

    private static String truncate(String value) {
        if (value == null) return "";
        // Cuts by char count, e.g. a 300-char title keeps its first 256 chars, so the string
        // written never exceeds the limit passed to writeUtf.
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
