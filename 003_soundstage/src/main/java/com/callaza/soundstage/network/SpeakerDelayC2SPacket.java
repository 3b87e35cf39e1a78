/*
 * Sends the delay in milliseconds for the speaker at pos, as a position followed by one integer.
 * Clamping happens only in write, not in the constructors.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server packet that sets the delay of a speaker. Negative delays
 * are written as 0.
 */
public class SpeakerDelayC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_delay_c2s");

    public static final class_8710.class_9154<SpeakerDelayC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_2540, SpeakerDelayC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    SpeakerDelayC2SPacket::new
            );

    public final class_2338 pos;
    public final int delayMs;

    /**
     * A negative delay is kept locally as given. A packet built with -50 still holds -50 in
     * delayMs but is received as 0.
     */
    public SpeakerDelayC2SPacket(class_2338 pos, int delayMs) {
        this.pos = pos;
        this.delayMs = delayMs;
    }

    public SpeakerDelayC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        // The value arrives non-negative whenever it was produced by write, because write sends at
        // least 0.
        this.delayMs = buf.method_10816();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10804(Math.max(0, delayMs));
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
