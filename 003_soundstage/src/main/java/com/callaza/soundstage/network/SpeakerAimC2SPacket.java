/*
 * Sends a new pitch and yaw for the speaker at pos. Both angles are written after the position as
 * two floats and read back with readFloat in the same order.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server packet that sets the pitch/yaw of the speaker at
 * {@link #pos}.
 */
public class SpeakerAimC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_aim_c2s");

    public static final class_8710.class_9154<SpeakerAimC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_2540, SpeakerAimC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    SpeakerAimC2SPacket::new
            );

    public final class_2338 pos;
    /**
     * Pitch precedes yaw on the wire. Swapping the two write calls without swapping the reads
     * would exchange the angles on the receiving side.
     */
    public final float pitch;
    public final float yaw;

    /**
     * Values are stored and written unchanged, with no clamping or normalising in this class, so a
     * yaw of 370 arrives as 370.
     */
    public SpeakerAimC2SPacket(class_2338 pos, float pitch, float yaw) {
        this.pos = pos;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public SpeakerAimC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.pitch = buf.readFloat();
        this.yaw = buf.readFloat();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_52941(pitch);
        buf.method_52941(yaw);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
