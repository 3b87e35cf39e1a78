/*
 * Sends what a receiver is playing, namely title, artist and artwork URL keyed by the receiver
 * position, from server to client. Unlike the request packets, its codec is built with
 * class_8710.method_56484 over class_9129. Lombok's @Getter adds getters alongside the public
 * final fields. Each text field is cut to MAX_TEXT before writing, and the reader passes the same
 * limit.
 */
package com.callaza.soundstage.network;

import lombok.Getter;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

@Getter
public class NowPlayingS2CPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "now_playing");

    public static final class_8710.class_9154<NowPlayingS2CPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_9129, NowPlayingS2CPacket> STREAM_CODEC =
            class_8710.method_56484(
                    (packet, buf) -> packet.toBytes(buf),
                    NowPlayingS2CPacket::new
            );

    // Maximum length of each text field on the wire; longer values are cut when written.
    private static final int MAX_TEXT = 256;

    public final class_2338 receiverPos;
    public final String title;
    public final String artist;
    public final String artworkUrl;

    /**
     * Values are stored exactly as given, null included; null only becomes an empty string when
     * toBytes passes it through truncate.
     */
    public NowPlayingS2CPacket(class_2338 receiverPos, String title, String artist, String artworkUrl) {
        this.receiverPos = receiverPos;
        this.title = title;
        this.artist = artist;
        this.artworkUrl = artworkUrl;
    }

    public NowPlayingS2CPacket(class_2540 buf) {
        // Fields are read in the order toBytes writes them: position, title, artist, artwork URL.
        this.receiverPos = buf.method_10811();
        this.title = buf.method_10800(MAX_TEXT);
        this.artist = buf.method_10800(MAX_TEXT);
        this.artworkUrl = buf.method_10800(MAX_TEXT);
    }

    public void toBytes(class_2540 buf) {
        buf.method_10807(receiverPos);
        // A 300-character title goes out as its first 256 characters, and a null artist is sent as
        // an empty string.
        buf.method_10788(truncate(title), MAX_TEXT);
        buf.method_10788(truncate(artist), MAX_TEXT);
        buf.method_10788(truncate(artworkUrl), MAX_TEXT);
    }

    /**
     * Returns "" for null, the string itself when it is at most 256 characters long, and otherwise
     * its first 256 characters.
     */
    private static String truncate(String s) {
        if (s == null) return "";
        return s.length() <= MAX_TEXT ? s : s.substring(0, MAX_TEXT);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
