/*
 * Describes what a receiver should show: title, author, optional artwork URL, duration, a stream
 * flag, whether a picture is expected and whether the shown info is to be cleared, all tagged with
 * a generation number. Strings are bounded by MAX_TEXT on both sides: write truncates them, and
 * the buffer constructor passes the same limit when reading.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server → client display info for a receiver. */
public class DisplayInfoS2CPacket implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("soundstage", "display_info_s2c");
    public static final class_8710.class_9154<DisplayInfoS2CPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, DisplayInfoS2CPacket> STREAM_CODEC =
            class_9139.method_56438((packet, buf) -> packet.write(buf), DisplayInfoS2CPacket::new);

    /**
     * Character limit applied both when writing and when reading each of the three strings.
     */
    private static final int MAX_TEXT = 256;

    public final class_2338 receiverPos;
    public final int generation;
    public final String title;
    public final String author;
    @Nullable public final String artworkUrl;
    public final long durationMillis;
    public final boolean stream;
    /** Whether a picture is expected for this generation. */
    public final boolean pictureExpected;
    /** Whether this packet clears the shown info. */
    public final boolean clear;

    public DisplayInfoS2CPacket(class_2338 receiverPos, int generation, String title, String author,
                                @Nullable String artworkUrl, long durationMillis, boolean stream,
                                boolean pictureExpected, boolean clear) {
        this.receiverPos = receiverPos;
        this.generation = generation;
        // Null title and author become empty strings; artworkUrl alone may stay null.
        this.title = title == null ? "" : title;
        this.author = author == null ? "" : author;
        this.artworkUrl = artworkUrl;
        this.durationMillis = durationMillis;
        this.stream = stream;
        this.pictureExpected = pictureExpected;
        this.clear = clear;
    }

    /** Builds a packet that clears the receiver's shown info. */
    public static DisplayInfoS2CPacket clear(class_2338 receiverPos, int generation) {
        // Empty title and author, no artwork, zero duration, and every flag false except clear.
        return new DisplayInfoS2CPacket(receiverPos, generation, "", "", null, 0, false, false, true);
    }

    public DisplayInfoS2CPacket(class_2540 buf) {
        this.receiverPos = buf.method_10811();
        this.generation = buf.method_10816();
        this.title = buf.method_10800(MAX_TEXT);
        this.author = buf.method_10800(MAX_TEXT);
        String artwork = buf.method_10800(MAX_TEXT);
        // An empty artwork string reads back as null, so null and an empty URL end up the same
        // after a round trip.
        this.artworkUrl = artwork.isEmpty() ? null : artwork;
        this.durationMillis = buf.readLong();
        this.stream = buf.readBoolean();
        this.pictureExpected = buf.readBoolean();
        this.clear = buf.readBoolean();
    }

    public void write(class_2540 buf) {
        buf.method_10807(this.receiverPos);
        buf.method_10804(this.generation);
        buf.method_10788(truncate(this.title), MAX_TEXT);
        buf.method_10788(truncate(this.author), MAX_TEXT);
        // Null artwork is sent as an empty string, the form the reader maps back to null.
        buf.method_10788(truncate(this.artworkUrl == null ? "" : this.artworkUrl), MAX_TEXT);
        buf.method_52974(this.durationMillis);
        buf.method_52964(this.stream);
        buf.method_52964(this.pictureExpected);
        buf.method_52964(this.clear);
    }

    private static String truncate(String value) {
        // Null becomes empty; longer strings keep only their first 256 characters, so a
        // 300-character title loses its last 44.
        if (value == null) return "";
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
