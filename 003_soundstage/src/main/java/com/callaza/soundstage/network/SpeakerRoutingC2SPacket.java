/*
 * Carries a client's request to set the channel mode of one speaker under one receiver: the
 * receiver position, the speaker position and a mode string. Lombok's @AllArgsConstructor supplies
 * the field constructor in declaration order. The buffer constructor reads the two positions and
 * then the string in the order write emits them.
 */
package com.callaza.soundstage.network;

import lombok.AllArgsConstructor;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * C2S packet for setting a per-speaker channel mode override.
 */
@AllArgsConstructor
public class SpeakerRoutingC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_routing_c2s");
    public static final class_8710.class_9154<SpeakerRoutingC2SPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, SpeakerRoutingC2SPacket> STREAM_CODEC = class_9139.method_56438(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerRoutingC2SPacket(buf)
    );

    public final class_2338 receiverPos;
    public final class_2338 speakerPos;
    public final String channelMode;

    /** Decodes a packet from the buffer. */
    public SpeakerRoutingC2SPacket(class_2540 buf) {
        this.receiverPos = buf.method_10811();
        this.speakerPos = buf.method_10811();
        // The mode string is read without a length argument and is not checked against any set of
        // values here.
        this.channelMode = buf.method_19772();
    }

    /** Encodes the receiver, speaker, and channel mode onto the buffer. */
    public void write(class_2540 buf) {
        buf.method_10807(receiverPos);
        buf.method_10807(speakerPos);
        buf.method_10814(channelMode);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
