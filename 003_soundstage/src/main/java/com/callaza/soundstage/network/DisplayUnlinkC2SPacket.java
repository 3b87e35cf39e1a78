/*
 * Its only payload is a block position: STREAM_CODEC pairs write with the buffer constructor, and
 * each handles just that one field.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Client asks the server to clear its stored display linkage for a receiver. */
public class DisplayUnlinkC2SPacket implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("soundstage", "display_unlink_c2s");
    public static final class_8710.class_9154<DisplayUnlinkC2SPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, DisplayUnlinkC2SPacket> STREAM_CODEC =
            class_9139.method_56438((packet, buf) -> packet.write(buf), DisplayUnlinkC2SPacket::new);

    public final class_2338 pos;

    public DisplayUnlinkC2SPacket(class_2338 pos) {
        this.pos = pos;
    }

    public DisplayUnlinkC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
    }

    /**
     * Writes nothing but the position, so the wire form is a single encoded class_2338, read back
     * by the buffer constructor.
     */
    public void write(class_2540 buf) {
        buf.method_10807(this.pos);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
