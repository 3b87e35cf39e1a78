/*
 * Sends one Opus-encoded chunk as a raw byte array. STREAM_CODEC reaches the private buffer
 * constructor and write, so other code builds it only from a byte array through the public
 * constructor.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public class LiveAudioC2SPacket implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("soundstage", "live_audio_c2s");
    public static final class_8710.class_9154<LiveAudioC2SPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, LiveAudioC2SPacket> STREAM_CODEC =
            class_9139.method_56438((p, buf) -> p.write(buf), LiveAudioC2SPacket::new);

    public final byte[] opus;

    public LiveAudioC2SPacket(byte[] opus) {
        this.opus = opus;
    }

    private LiveAudioC2SPacket(class_2540 buf) {
        // Passes 1275 as the length bound when reading the array.
        this.opus = buf.method_10803(1275);
    }

    private void write(class_2540 buf) {
        buf.method_10813(opus);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
