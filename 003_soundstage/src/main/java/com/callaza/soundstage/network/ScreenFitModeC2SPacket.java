/*
 * Sends the chosen fit mode for the display screen at pos, as a position followed by one integer.
 * write and the buffer constructor keep that order, and STREAM_CODEC pairs them.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server packet that sets the chosen fit mode for the Display Screen
 * at {@link #pos}.
 */
public class ScreenFitModeC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "screen_fit_mode_c2s");

    public static final class_8710.class_9154<ScreenFitModeC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_2540, ScreenFitModeC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    ScreenFitModeC2SPacket::new
            );

    public final class_2338 pos;
    /**
     * Plain int with no range check or clamping in this class, unlike the delay and queue-index
     * packets. Whatever the caller passes, including a negative value, is written as is and read
     * back unchanged.
     */
    public final int fitMode;

    public ScreenFitModeC2SPacket(class_2338 pos, int fitMode) {
        this.pos = pos;
        this.fitMode = fitMode;
    }

    public ScreenFitModeC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.fitMode = buf.method_10816();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10804(fitMode);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
