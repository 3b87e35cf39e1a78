/*
 * Holds one encoded audio frame for a receiver position, with the speaker positions it feeds, each
 * speaker's acoustics and volume, a sequence number, a gap flag, a timecode and an optional
 * three-pair surround block. Every shorter constructor chains into the full one, which copies the
 * lists. STREAM_CODEC pairs write with the buffer constructor, so both must handle the same fields
 * in the same order. The per-speaker lists travel as parallel runs whose length is the speaker
 * count, and write pads any shorter list.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.SpeakerAcoustics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class AudioPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "audio_packet");
    public static final Type<AudioPacket> TYPE = new Type<>(ID);

    /**
     * Encoding goes through write and decoding through the FriendlyByteBuf constructor, so a field
     * added to one must be added to the other at the same position.
     */
    public static final StreamCodec<FriendlyByteBuf, AudioPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.write(buf),
            AudioPacket::new
    );

    public final BlockPos receiverPos;
    public final List<BlockPos> speakers;
    /**
     * Entries may be null for unknown acoustics. A locally built list may be shorter than
     * speakers, but a decoded one always has exactly one entry per speaker.
     */
    public final List<SpeakerAcoustics> acoustics;
    // Per-speaker volume (0-100), parallel to speakers.
    public final List<Integer> volumes;
    // Sequence number of this packet within the receiver's stream.
    public final long sequenceNumber;
    /**
     * Stored as given, without a copy, so later changes to the caller's array show through in the
     * packet.
     */
    public final byte[] opusData;
    // Optional surround block; null when the packet carries none.
    public final SurroundBlock surround;

    // Set when this packet resumes the stream after a gap.
    public final boolean resumedAfterGap;

    /** Gap after which a stream counts as resumed (200 ms). */
    public static final long RESUME_GAP_NANOS = 200_000_000L;

    /**
     * Every constructor that does not take a timecode sets it to -1.
     */
    public final long timecodeMillis;

    /** Opus payloads for the front left/right, centre/LFE and side left/right channel pairs. */
    public record SurroundBlock(byte[] flFr, byte[] clfe, byte[] slSr) {
    }

    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // Convenience constructors defaulting the optional fields.
    public AudioPacket(BlockPos receiverPos, List<BlockPos> speakers, long sequenceNumber, byte[] opusData) {
        // Chains through the acoustics constructor with null acoustics, so acoustics and volumes
        // end up empty, the gap flag is false, the timecode is -1 and surround is null.
        this(receiverPos, speakers, null, sequenceNumber, opusData);
    }

    public AudioPacket(BlockPos receiverPos, List<BlockPos> speakers, List<SpeakerAcoustics> acoustics, long sequenceNumber, byte[] opusData) {
        this(receiverPos, speakers, acoustics, null, sequenceNumber, opusData, false, -1L, null);
    }

    public AudioPacket(BlockPos receiverPos, List<BlockPos> speakers, List<SpeakerAcoustics> acoustics, List<Integer> volumes, long sequenceNumber, byte[] opusData) {
        this(receiverPos, speakers, acoustics, volumes, sequenceNumber, opusData, false, -1L, null);
    }

    public AudioPacket(
            BlockPos receiverPos,
            List<BlockPos> speakers,
            List<SpeakerAcoustics> acoustics,
            List<Integer> volumes,
            long sequenceNumber,
            byte[] opusData,
            boolean resumedAfterGap
    ) {
        this(receiverPos, speakers, acoustics, volumes, sequenceNumber, opusData, resumedAfterGap, -1L, null);
    }

    public AudioPacket(
            BlockPos receiverPos,
            List<BlockPos> speakers,
            List<SpeakerAcoustics> acoustics,
            List<Integer> volumes,
            long sequenceNumber,
            byte[] opusData,
            boolean resumedAfterGap,
            long timecodeMillis
    ) {
        this(receiverPos, speakers, acoustics, volumes, sequenceNumber, opusData, resumedAfterGap, timecodeMillis, null);
    }

    public AudioPacket(
            BlockPos receiverPos,
            List<BlockPos> speakers,
            List<SpeakerAcoustics> acoustics,
            List<Integer> volumes,
            long sequenceNumber,
            byte[] opusData,
            boolean resumedAfterGap,
            long timecodeMillis,
            SurroundBlock surround
    ) {
        this.receiverPos = receiverPos;
        // A null list becomes an empty one, so write can take sizes and index the lists without
        // null checks.
        this.speakers = speakers != null ? new ArrayList<>(speakers) : new ArrayList<>();
        this.acoustics = acoustics != null ? new ArrayList<>(acoustics) : new ArrayList<>();
        this.volumes = volumes != null ? new ArrayList<>(volumes) : new ArrayList<>();
        this.sequenceNumber = sequenceNumber;
        this.opusData = opusData;
        this.resumedAfterGap = resumedAfterGap;
        this.timecodeMillis = timecodeMillis;
        this.surround = surround;
    }

    public AudioPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        // This count sets the length of all three parallel runs that follow; a negative value
        // makes new ArrayList throw IllegalArgumentException.
        int count = buf.readInt();
        this.speakers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            this.speakers.add(buf.readBlockPos());
        }
        // Parallel acoustics, one byte per speaker: the ordinal, or an out-of-range value for none.
        this.acoustics = new ArrayList<>(count);
        SpeakerAcoustics[] all = SpeakerAcoustics.values();
        for (int i = 0; i < count; i++) {
            // readByte sign-extends, so the 0xFF written for an unknown entry arrives as -1 and
            // fails the range check.
            int ordinal = buf.readByte();
            this.acoustics.add((ordinal < 0 || ordinal >= all.length) ? null : all[ordinal]);
        }
        this.volumes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Clamped so a stray wire byte never exceeds 100.
            this.volumes.add(Math.min(100, buf.readUnsignedByte()));
        }
        this.sequenceNumber = buf.readLong();
        this.opusData = buf.readByteArray();
        this.resumedAfterGap = buf.readBoolean();
        this.timecodeMillis = buf.readLong();
        // The surround block is optional.
        if (buf.readableBytes() > 0 && buf.readBoolean()) {
            byte[] flFr = buf.readByteArray();
            byte[] clfe = buf.readByteArray();
            byte[] slSr = buf.readByteArray();
            this.surround = new SurroundBlock(flFr, clfe, slSr);
        } else {
            this.surround = null;
        }
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.receiverPos);
        buf.writeInt(this.speakers.size());
        for (BlockPos sp : this.speakers) {
            buf.writeBlockPos(sp);
        }
        // Unknown acoustics (missing entry or explicit null) are written as 0xFF, read back as -1.
        for (int i = 0; i < this.speakers.size(); i++) {
            SpeakerAcoustics a = i < this.acoustics.size() ? this.acoustics.get(i) : null;
            buf.writeByte(a == null ? 0xFF : a.ordinal());
        }
        // Missing volumes default to full volume.
        for (int i = 0; i < this.speakers.size(); i++) {
            int volume = i < this.volumes.size() ? this.volumes.get(i) : 100;
            // Clamps into 0-100 before the byte write, e.g. 150 goes out as 100 and -5 as 0, so
            // every written value already passes the read-side cap.
            buf.writeByte(Math.max(0, Math.min(100, volume)));
        }
        buf.writeLong(this.sequenceNumber);
        buf.writeByteArray(this.opusData);
        buf.writeBoolean(this.resumedAfterGap);
        buf.writeLong(this.timecodeMillis);
        // The flag byte is written in both cases, while the reader also accepts a buffer that
        // lacks it.
        if (this.surround != null) {
            buf.writeBoolean(true);
            buf.writeByteArray(this.surround.flFr());
            buf.writeByteArray(this.surround.clfe());
            buf.writeByteArray(this.surround.slSr());
        } else {
            buf.writeBoolean(false);
        }
    }
}
