package com.callaza.soundstage.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Custom payload driving a receiver's video output. Each packet is addressed to one
 * receiver ({@link #receiverPos}) and labeled with a {@link #generation}.
 *
 * Four {@link Kind}s:
 *
 *  - {@link Kind#START}: stream began at the given stream resolution.
 *  - {@link Kind#FRAME}: one video frame at presentation time {@link #millis}. {@link #flag} marks a
 *    key frame; {@link #data} holds the frame bytes.
 *  - {@link Kind#CLOCK}: playhead + pause state with no frame data. {@link #millis} is the playhead;
 *    {@link #flag} = paused.
 *  - {@link Kind#STOP}: stream stopped.
 *
 * The {@code kind} is written as a byte and decoded by ordinal, so append new kinds at the end to keep
 * the wire stable.
 */
public class VideoPacket implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "video");
    public static final Type<VideoPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, VideoPacket> STREAM_CODEC =
            CustomPacketPayload.codec(VideoPacket::write, VideoPacket::new);

    /** Largest frame byte array accepted when decoding. */
    public static final int MAX_DATA = 1_000_000;

    public enum Kind { START, FRAME, CLOCK, STOP }

    /** The receiver this packet is about. */
    public final BlockPos receiverPos;
    public final Kind kind;
    /** Generation of the receiver's broadcast this packet belongs to. */
    public final int generation;
    /** Presentation time (FRAME) or playhead (CLOCK), milliseconds; 0 otherwise. */
    public final long millis;
    /** Meaning depends on {@link #kind}: key frame (FRAME) or paused (CLOCK); false on START/STOP. */
    public final boolean flag;
    /** Stream resolution (set on START; 0 otherwise). */
    public final int width;
    public final int height;
    /** Frame bytes (FRAME only; empty otherwise). */
    public final byte[] data;

    private static final byte[] EMPTY = new byte[0];

    /**
     * Private so packets come only from the four factories or the wire decoder. A null data
     * becomes the shared empty array, so write() always has an array to send.
     */
    private VideoPacket(BlockPos receiverPos, Kind kind, int generation, long millis, boolean flag, int width, int height, byte[] data) {
        this.receiverPos = receiverPos;
        this.kind = kind;
        this.generation = generation;
        this.millis = millis;
        this.flag = flag;
        this.width = width;
        this.height = height;
        this.data = data != null ? data : EMPTY;
    }

    public static VideoPacket start(BlockPos pos, int generation, int w, int h) {
        return new VideoPacket(pos, Kind.START, generation, 0, false, w, h, EMPTY);
    }

    /**
     * Frames carry width and height as 0, because only START holds the resolution. The array is
     * stored as given, not copied.
     */
    public static VideoPacket frame(BlockPos pos, int generation, long ptsMillis, boolean keyframe, byte[] bgra) {
        return new VideoPacket(pos, Kind.FRAME, generation, ptsMillis, keyframe, 0, 0, bgra);
    }

    /** Frame-less update: the playhead in milliseconds plus pause state. */
    public static VideoPacket clock(BlockPos pos, int generation, long millis, boolean paused) {
        return new VideoPacket(pos, Kind.CLOCK, generation, millis, paused, 0, 0, EMPTY);
    }

    public static VideoPacket stop(BlockPos pos, int generation) {
        return new VideoPacket(pos, Kind.STOP, generation, 0, false, 0, 0, EMPTY);
    }

    /**
     * Decoder used by STREAM_CODEC. Fields must be read in exactly the order write() emits them;
     * reordering one side alone shifts every later field.
     */
    public VideoPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        // readByte is signed, so a byte of 200 arrives as -56. The check rejects it along with any
        // ordinal past the last Kind.
        int k = buf.readByte();
        Kind[] kinds = Kind.values();
        if (k < 0 || k >= kinds.length) {
            throw new DecoderException("Unknown VideoPacket.Kind ordinal " + k);
        }
        this.kind = kinds[k];
        this.generation = buf.readInt();
        this.millis = buf.readLong();
        this.flag = buf.readBoolean();
        this.width = buf.readInt();
        this.height = buf.readInt();
        // An array longer than MAX_DATA fails decoding. write() does not enforce the limit, so a
        // sender must keep frames at or under 1,000,000 bytes.
        this.data = buf.readByteArray(MAX_DATA);
    }

    /**
     * Every field is written for every kind, with unused ones as 0, false or empty. A START packet
     * is 31 bytes: 8 for the pos, 1 for the kind, 4 + 8 + 1 + 4 + 4, and 1 for the zero array
     * length.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        buf.writeByte(kind.ordinal());
        buf.writeInt(generation);
        buf.writeLong(millis);
        buf.writeBoolean(flag);
        buf.writeInt(width);
        buf.writeInt(height);
        buf.writeByteArray(data);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
