/*
 * Asks the server for the browseable media of the speaker at pos. The only payload is that
 * position, written by write and read back by the buffer constructor.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server request for the list of browseable media of the speaker
 * at {@code pos}.
 */
public class MediaBrowseRequestC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "media_browse_request_c2s");

    public static final class_8710.class_9154<MediaBrowseRequestC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    /**
     * STREAM_CODEC encodes with write and decodes with the buffer constructor, so any field added
     * later must be written and read at the same point in both.
     */
    public static final class_9139<class_2540, MediaBrowseRequestC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    MediaBrowseRequestC2SPacket::new
            );

    public final class_2338 pos;

    public MediaBrowseRequestC2SPacket(class_2338 pos) {
        this.pos = pos;
    }

    public MediaBrowseRequestC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
