/*
 * Tells a client whether live input at a block position is being shared, and which share id that
 * concerns. The constructors are private, so instances come only from started, ended and refused,
 * or from STREAM_CODEC decoding a buffer. refused uses NO_SHARE because no share exists. Fields go
 * on the wire as position, id, then flag.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public class LiveInputStateS2CPacket implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("soundstage", "live_input_state_s2c");
    public static final class_8710.class_9154<LiveInputStateS2CPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, LiveInputStateS2CPacket> STREAM_CODEC =
            class_9139.method_56438((p, buf) -> p.write(buf), LiveInputStateS2CPacket::new);

    /** Share id used when there is no share. */
    public static final long NO_SHARE = -1L;

    public final class_2338 pos;
    public final long shareId;
    public final boolean sharing;

    /**
     * Private so that sharing and shareId are only combined through the three factories.
     */
    private LiveInputStateS2CPacket(class_2338 pos, long shareId, boolean sharing) {
        this.pos = pos;
        this.shareId = shareId;
        this.sharing = sharing;
    }

    public static LiveInputStateS2CPacket started(class_2338 pos, long shareId) {
        return new LiveInputStateS2CPacket(pos, shareId, true);
    }

    /**
     * Not sharing, but unlike refused it still carries the id of the share that stopped.
     */
    public static LiveInputStateS2CPacket ended(class_2338 pos, long shareId) {
        return new LiveInputStateS2CPacket(pos, shareId, false);
    }

    /** Not sharing, for a request that was refused; carries no share id. */
    public static LiveInputStateS2CPacket refused(class_2338 pos) {
        return new LiveInputStateS2CPacket(pos, NO_SHARE, false);
    }

    /**
     * Reads in the same order write uses: position, long id, boolean.
     */
    private LiveInputStateS2CPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.shareId = buf.readLong();
        this.sharing = buf.readBoolean();
    }

    private void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_52974(shareId);
        buf.method_52964(sharing);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
