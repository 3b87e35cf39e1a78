/*
 * Carries one message of a receiver's video stream; the kind decides which fields matter, and the
 * four static factories fill the unused ones with zero, false or an empty array. Every kind is
 * encoded with the same fixed layout: position, kind ordinal, generation, millis, flag, width,
 * height, then data. Because of this, the decoder needs no branching beyond checking the ordinal.
 */
package com.callaza.soundstage.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Video stream for a Receiver.
 *
 * <p>START describes the frame geometry. FRAME carries one frame with its
 * presentation time in milliseconds. CLOCK carries the playback position in
 * milliseconds plus the paused flag. STOP ends the Receiver's current generation.
 *
 * <p>Every packet carries the video generation.
 */
public class VideoPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "video");
    public static final class_8710.class_9154<VideoPacket> TYPE = new class_8710.class_9154<>(ID);
    /**
     * Unlike the other packets, this codec is typed on class_9129 and built through
     * class_8710.method_56484; its lambdas hand that buffer straight to write and to the buffer
     * constructor, which take class_2540.
     */
    public static final class_9139<class_9129, VideoPacket> STREAM_CODEC =
            class_8710.method_56484((packet, buf) -> packet.write(buf), buf -> new VideoPacket(buf));

    /** Hard cap on a single frame payload. */
    public static final int MAX_DATA = 1_000_000;

    /**
     * Kinds travel as their ordinal, so reordering or inserting constants changes what existing
     * ordinals mean; for example, FRAME is sent as 1.
     */
    public enum Kind { START, FRAME, CLOCK, STOP }

    public final class_2338 receiverPos;
    public final Kind kind;
    public final int generation;
    public final long millis;
    /** CLOCK: paused. FRAME: keyframe. */
    public final boolean flag;

    public final int width;
    public final int height;
    public final byte[] data;

    private VideoPacket(class_2338 receiverPos, Kind kind, int generation, long millis, boolean flag,
                        int width, int height, byte[] data) {
        this.receiverPos = receiverPos;
        this.kind = kind;
        this.generation = generation;
        this.millis = millis;
        this.flag = flag;
        this.width = width;
        this.height = height;
        // A null payload is replaced by the shared EMPTY array, so write always has an array to
        // encode.
        this.data = data != null ? data : EMPTY;
    }

    public static VideoPacket start(class_2338 receiverPos, int generation, int width, int height) {
        return new VideoPacket(receiverPos, Kind.START, generation, 0L, false, width, height, EMPTY);
    }

    public static VideoPacket frame(class_2338 receiverPos, int generation, long ptsMillis, boolean keyFrame,
                                    byte[] data) {
        return new VideoPacket(receiverPos, Kind.FRAME, generation, ptsMillis, keyFrame, 0, 0, data);
    }

    public static VideoPacket clock(class_2338 receiverPos, int generation, long millis, boolean paused) {
        return new VideoPacket(receiverPos, Kind.CLOCK, generation, millis, paused, 0, 0, EMPTY);
    }

    public static VideoPacket stop(class_2338 receiverPos, int generation) {
        return new VideoPacket(receiverPos, Kind.STOP, generation, 0L, false, 0, 0, EMPTY);
    }

    private static final byte[] EMPTY = new byte[0];

    public VideoPacket(class_2540 buf) {
        receiverPos = buf.method_10811();
        // The byte is read signed, so both negative values and ordinals past the last Kind are
        // rejected here, before values() is indexed.
        int ordinal = buf.readByte();
        Kind[] kinds = Kind.values();
        if (ordinal < 0 || ordinal >= kinds.length) {
            throw new DecoderException("Unknown VideoPacket.Kind ordinal " + ordinal);
        }
        kind = kinds[ordinal];
        generation = buf.readInt();
        millis = buf.readLong();
        flag = buf.readBoolean();
        width = buf.readInt();
        height = buf.readInt();
        // The payload is the last field and is read with MAX_DATA passed as its bound.
        data = buf.method_10803(MAX_DATA);
    }

    public void write(class_2540 buf) {
        buf.method_10807(receiverPos);
        buf.method_52997(kind.ordinal());
        buf.method_53002(generation);
        buf.method_52974(millis);
        buf.method_52964(flag);
        buf.method_53002(width);
        buf.method_53002(height);
        buf.method_10813(data);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
