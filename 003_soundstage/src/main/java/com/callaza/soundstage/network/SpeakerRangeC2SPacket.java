package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Sent by the client to set a Receiver's configured audio range. */
public class SpeakerRangeC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_range_c2s");
    public static final class_8710.class_9154<SpeakerRangeC2SPacket> TYPE = new class_8710.class_9154<>(ID);
    /**
     * Decoding reads fields in the order write emits them: position, then range.
     */
    public static final class_9139<class_2540, SpeakerRangeC2SPacket> STREAM_CODEC = class_9139.method_56438(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerRangeC2SPacket(buf)
    );

    /**
     * The fields are public and final and are set once by either constructor.
     */
    public final class_2338 pos;
    public final int range;

    /**
     * Creates a packet for the given receiver position and range.
     */
    public SpeakerRangeC2SPacket(class_2338 pos, int range) {
        this.pos = pos;
        this.range = range;
    }

    /** Decodes a packet from the buffer. */
    public SpeakerRangeC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        // Range is read with the same method pairing as write uses for it. This class places no
        // bound on the value.
        this.range = buf.method_10816();
    }

    /** Encodes the receiver position and range onto the buffer. */
    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10804(range);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
