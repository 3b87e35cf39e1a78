/*
 * Sends a client's pick of one subtitle option, by key, for the receiver at a position. The choice
 * is read and written with SubtitleOptionsS2CPacket.MAX_KEY as its length bound. Changing that
 * constant therefore changes the limit for both packets, and every key the options packet sends
 * fits back into this one.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Client choice for an already-sent subtitle option list. */
public record SubtitleChoiceC2SPacket(class_2338 pos, String choice) implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "subtitle_choice_c2s");
    public static final class_8710.class_9154<SubtitleChoiceC2SPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, SubtitleChoiceC2SPacket> STREAM_CODEC =
            class_9139.method_56438((packet, buf) -> packet.write(buf), SubtitleChoiceC2SPacket::read);

    private static SubtitleChoiceC2SPacket read(class_2540 buf) {
        return new SubtitleChoiceC2SPacket(buf.method_10811(), buf.method_10800(SubtitleOptionsS2CPacket.MAX_KEY));
    }

    private void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10788(choice, SubtitleOptionsS2CPacket.MAX_KEY);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
