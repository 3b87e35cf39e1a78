/*
 * Carries a speaker position, a list of media names and a truncation flag from server to client.
 * The buffer constructor and write handle the same fields in the same order: position, name count,
 * each name, then the flag. STREAM_CODEC pairs the two, so a change to one side must be mirrored
 * on the other or every later field is misread.
 */
package com.callaza.soundstage.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client reply to {@link MediaBrowseRequestC2SPacket}.
 * Carries a flat list of media names for the speaker at {@code pos}.
 * <p>
 * If {@code truncated} is {@code true} the list is incomplete.
 */
public class MediaBrowseReplyS2CPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "media_browse_reply_s2c");

    public static final class_8710.class_9154<MediaBrowseReplyS2CPacket> TYPE = new class_8710.class_9154<>(ID);

    /**
     * Encodes through write and decodes through the buffer constructor; these two are the only
     * places the wire layout is defined.
     */
    public static final class_9139<class_2540, MediaBrowseReplyS2CPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    MediaBrowseReplyS2CPacket::new
            );

    public final class_2338 pos;
    public final List<String> names;
    public final boolean truncated;

    public MediaBrowseReplyS2CPacket(class_2338 pos, List<String> names, boolean truncated) {
        this.pos = pos;
        // A null list becomes an empty immutable list, so write always has a list to size and
        // sends a count of 0.
        this.names = names == null ? List.of() : names;
        this.truncated = truncated;
    }

    public MediaBrowseReplyS2CPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        // The count read first sizes the list, then exactly that many names follow, each read with
        // the same 200 limit that write passes; a reply with three names arrives as count 3, three
        // strings, then the flag.
        int size = buf.method_10816();
        List<String> read = new ArrayList<>(size);
        for (int i = 0; i < size; i++) read.add(buf.method_10800(200));
        this.names = read;
        this.truncated = buf.readBoolean();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10804(names.size());
        for (String n : names) buf.method_10788(n, 200);
        buf.method_52964(truncated);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
