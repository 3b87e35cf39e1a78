/*
 * Carries one chunk of Opus audio for a receiver position and its speaker list, along with
 * per-speaker acoustics and volume, a sequence number, a gap flag, an optional media timecode and
 * an optional three-stream surround split. STREAM_CODEC links write, which encodes the fields in a
 * fixed order, with the buffer constructor, which decodes them in that same order. Any field added
 * to one must be added to the other at the same place. The shorter constructors all delegate to
 * the full one with defaults.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.SpeakerAcoustics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public class AudioPacket implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("soundstage", "audio_packet");
    public static final class_8710.class_9154<AudioPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, AudioPacket> STREAM_CODEC =
            class_9139.method_56438((p, buf) -> p.write(buf), AudioPacket::new);

    public final class_2338 receiverPos;
    public final List<class_2338> speakers;
    // Per-speaker acoustics, parallel to `speakers`; null where no value was sent.
    public final List<SpeakerAcoustics> acoustics;
    // Per-speaker volume (0-100), parallel to `speakers`.
    public final List<Integer> volumes;
    public final long sequenceNumber;
    public final byte[] opusData;
    /** 5.1 split (flFr / clfe / slSr); null when absent. */
    public final SurroundBlock surround;

    /** The three surround split streams. */
    public record SurroundBlock(byte[] flFr, byte[] clfe, byte[] slSr) {}
    public final boolean resumedAfterGap;
    /**
     * 200_000_000 nanoseconds is 0.2 seconds.
     */
    public static final long RESUME_GAP_NANOS = 200_000_000L;

    /** Sender media timecode; -1 when not given. */
    public final long timecodeMillis;

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public AudioPacket(class_2338 receiverPos, List<class_2338> speakers, long sequenceNumber, byte[] opusData) {
        // Defaults used by the shorter constructors: no acoustics or volumes, resumedAfterGap
        // false, timecode -1 and no surround block.
        this(receiverPos, speakers, null, null, sequenceNumber, opusData, false, -1L, null);
    }

    public AudioPacket(class_2338 receiverPos, List<class_2338> speakers,
                       List<SpeakerAcoustics> acoustics, long sequenceNumber, byte[] opusData) {
        this(receiverPos, speakers, acoustics, null, sequenceNumber, opusData, false, -1L, null);
    }

    public AudioPacket(class_2338 receiverPos, List<class_2338> speakers,
                       List<SpeakerAcoustics> acoustics, List<Integer> volumes, long sequenceNumber, byte[] opusData) {
        this(receiverPos, speakers, acoustics, volumes, sequenceNumber, opusData, false, -1L, null);
    }

    public AudioPacket(class_2338 receiverPos, List<class_2338> speakers,
                       List<SpeakerAcoustics> acoustics, List<Integer> volumes, long sequenceNumber, byte[] opusData,
                       boolean resumedAfterGap) {
        this(receiverPos, speakers, acoustics, volumes, sequenceNumber, opusData, resumedAfterGap, -1L, null);
    }

    public AudioPacket(class_2338 receiverPos, List<class_2338> speakers,
                       List<SpeakerAcoustics> acoustics, List<Integer> volumes, long sequenceNumber, byte[] opusData,
                       boolean resumedAfterGap, long timecodeMillis) {
        this(receiverPos, speakers, acoustics, volumes, sequenceNumber, opusData, resumedAfterGap, timecodeMillis, null);
    }

    public AudioPacket(class_2338 receiverPos, List<class_2338> speakers,
                              List<SpeakerAcoustics> acoustics, List<Integer> volumes, long sequenceNumber, byte[] opusData,
                              boolean resumedAfterGap, long timecodeMillis, SurroundBlock surround) {
        this.receiverPos = receiverPos;
        // Lists are copied into new ArrayLists and a null list becomes an empty one, so these
        // fields are never null; the opus array and surround block are stored as given.
        this.speakers = speakers != null ? new ArrayList<>(speakers) : new ArrayList<>();
        this.acoustics = acoustics != null ? new ArrayList<>(acoustics) : new ArrayList<>();
        this.volumes = volumes != null ? new ArrayList<>(volumes) : new ArrayList<>();
        this.sequenceNumber = sequenceNumber;
        this.opusData = opusData;
        this.resumedAfterGap = resumedAfterGap;
        this.timecodeMillis = timecodeMillis;
        this.surround = surround;
    }

    public AudioPacket(class_2540 buf) {
        this.receiverPos = buf.method_10811();
        // One count governs all three per-speaker lists, since write sends only the speaker count
        // and then exactly that many acoustics bytes and volume bytes.
        int size = buf.readInt();
        this.speakers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            this.speakers.add(buf.method_10811());
        }
        this.acoustics = new ArrayList<>(size);
        var values = SpeakerAcoustics.values();
        for (int i = 0; i < size; i++) {
            int ordinal = buf.readByte();
            // The byte is signed, so the -1 that write sends for a missing value reads back as -1
            // and becomes null, as does any ordinal outside SpeakerAcoustics.values().
            this.acoustics.add(ordinal >= 0 && ordinal < values.length ? values[ordinal] : null);
        }
        this.volumes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Read as unsigned and capped at 100, so a byte of 200 becomes 100.
            this.volumes.add(Math.min(100, buf.readUnsignedByte()));
        }
        this.sequenceNumber = buf.readLong();
        this.opusData = buf.method_10795();
        this.resumedAfterGap = buf.readBoolean();
        this.timecodeMillis = buf.readLong();
        // The surround section is optional: if the buffer ends right after the timecode, it
        // decodes as absent instead of failing on a missing flag.
        if (buf.readableBytes() > 0 && buf.readBoolean()) {
            byte[] fl = buf.method_10795();
            byte[] c = buf.method_10795();
            byte[] sr = buf.method_10795();
            this.surround = new SurroundBlock(fl, c, sr);
        } else {
            this.surround = null;
        }
    }

    public void write(class_2540 buf) {
        buf.method_10807(this.receiverPos);
        buf.method_53002(this.speakers.size());
        for (class_2338 sp : this.speakers) {
            buf.method_10807(sp);
        }
        for (int i = 0; i < this.speakers.size(); i++) {
            // Acoustics entries past the end of the list, or null ones, are written as -1 so the
            // reader turns them back into null.
            SpeakerAcoustics a = i < this.acoustics.size() ? this.acoustics.get(i) : null;
            buf.method_52997(a == null ? -1 : a.ordinal());
        }
        for (int i = 0; i < this.speakers.size(); i++) {
            // Missing volumes default to 100 and every value is clamped into 0-100; for example
            // 150 becomes 100 and -5 becomes 0.
            int v = i < this.volumes.size() ? this.volumes.get(i) : 100;
            buf.method_52997(Math.max(0, Math.min(100, v)));
        }
        buf.method_52974(this.sequenceNumber);
        buf.method_10813(this.opusData);
        buf.method_52964(this.resumedAfterGap);
        buf.method_52974(this.timecodeMillis);
        // A presence flag, then the three arrays in the order flFr, clfe, slSr, matching the
        // reader.
        if (surround != null) {
            buf.method_52964(true);
            buf.method_10813(surround.flFr());
            buf.method_10813(surround.clfe());
            buf.method_10813(surround.slSr());
        } else {
            buf.method_52964(false);
        }
    }
}
