package com.callaza.soundstage.core.video;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Pulls the H.264 video and AAC-ADTS audio elementary streams out of an MPEG transport stream.
 * Each stream arrives as PES whose access units are reassembled and handed on with their 90 kHz
 * timestamps.
 */
public final class TsDemuxer {

    /** Receives whole access units, timestamps in 90 kHz clock ticks. */
    public interface Listener {
        void onVideo(VideoAccessUnit unit);

        void onAudio(long pts90k, int adtsFrameCount);

        /** With the frame's sample rate (0 when unknown) and its packed profile, sample-rate index
         *  and channel configuration (-1 when unknown). */
        default void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
            onAudio(pts90k, adtsFrameCount);
        }

        /** The surround track's ADTS frames, for decoding into a {@link SurroundBuffer}. */
        default void onSecondAudio(long pts90k, byte[] adts) {}
    }

    // ADTS sampling-frequency index table.
    private static final int[] ADTS_SAMPLE_RATES = {
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    private static final int PACKET_SIZE = 188;
    private static final int SYNC_BYTE = 0x47;

    private static final int PID_PAT = 0x0000;

    private static final int TABLE_ID_PAT = 0x00;
    private static final int TABLE_ID_PMT = 0x02;

    // Stream-type codes from the PMT.
    private static final int STREAM_TYPE_H264 = 0x1B;
    private static final int STREAM_TYPE_AAC_ADTS = 0x0F;

    // H.264 NAL unit types.
    private static final int NAL_TYPE_IDR = 5;

    private final Listener listener;

    private final byte[] packet = new byte[PACKET_SIZE];
    private int packetLength;

    /** PID carrying the PMT, discovered from the PAT. */
    private int pmtPid = -1;

    /** PID of the H.264 video stream, discovered from the PMT. */
    private int videoPid = -1;

    /**
     * PIDs of the two AAC-ADTS audio streams, discovered from the PMT in the order they are
     * listed — the first is the main track, the second the surround sidecar.
     */
    private int audioPid = -1;

    private int secondAudioPid = -1;

    /**
     * Accumulates a stream's PES packets so an access unit can be decoded whole.
     * {@link #data} is null while idle (before the first unit start); a unit start arms it, and
     * taking the bytes idles it again.
     */
    private static final class PesAccumulator {
        private ByteArrayOutputStream data;

        boolean active() {
            return data != null;
        }

        void start() {
            data = new ByteArrayOutputStream();
        }

        void append(byte[] src, int offset, int length) {
            data.write(src, offset, length);
        }

        byte[] takeAndReset() {
            byte[] result = data.toByteArray();
            data = null;
            return result;
        }
    }

    private final PesAccumulator videoPes = new PesAccumulator();
    private final PesAccumulator audioPes = new PesAccumulator();
    private final PesAccumulator secondAudioPes = new PesAccumulator(); // only on 5.1-source copies

    public TsDemuxer(Listener listener) {
        this.listener = listener;
    }

    /** Feeds raw transport-stream bytes. */
    public void accept(byte[] buffer, int offset, int length) {
        // A partial packet carries over between calls through packetLength, so chunks need not
        // align to 188 bytes.
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            byte b = buffer[i];
            // Only a packet's first byte is checked; once it matches, the next 187 bytes are taken
            // as they come.
            if (packetLength == 0 && (b & 0xFF) != SYNC_BYTE) {
                continue; // resync: bytes before the first sync byte are dropped
            }
            packet[packetLength++] = b;
            if (packetLength == PACKET_SIZE) {
                processPacket();
                packetLength = 0;
            }
        }
    }

    /** Flushes any access unit still reassembling when the stream ends. */
    public void flush() {
        if (videoPes.active()) {
            finishVideoPes(videoPes.takeAndReset());
        }
        if (audioPes.active()) {
            finishAudioPes(audioPes.takeAndReset());
        }
        if (secondAudioPes.active()) {
            finishSecondAudioPes(secondAudioPes.takeAndReset());
        }
    }

    // -------------------------------------------------------------------------------------
    // Transport packets
    // -------------------------------------------------------------------------------------

    private void processPacket() {
        // Layout: 0 sync, 1 error/PUSI/transport-priority + PID high bits, 2 PID low byte,
        //         3 scrambling/adaptation-field-control/continuity, 4+ adaptation field and payload.
        int b1 = packet[1] & 0xFF;
        int b2 = packet[2] & 0xFF;
        int b3 = packet[3] & 0xFF;

        boolean pusi = (b1 & 0x40) != 0; // payload unit start indicator
        // The PID is 13 bits: five from byte 1, eight from byte 2.
        int pid = ((b1 & 0x1F) << 8) | b2;
        int afc = (b3 >> 4) & 0x03; // adaptation field control

        if (afc == 0x2) {
            return; // adaptation field only — no payload
        }
        int payloadStart = 4;
        if (afc == 0x2 || afc == 0x3) { // adaptation field present
            // Byte 4 is the adaptation field length, not counting itself; a length of 7 puts the
            // payload at 12.
            payloadStart += 1 + (packet[4] & 0xFF);
        }
        // An adaptation field that fills the packet leaves no payload.
        if (payloadStart >= PACKET_SIZE) {
            return;
        }

        if (pid == PID_PAT) {
            handlePat(payloadStart, pusi);
        } else if (pid == pmtPid) {
            handlePmt(payloadStart, pusi);
        } else if (pid == videoPid) {
            handlePes(videoPes, payloadStart, pusi, true);
        } else if (pid == audioPid) {
            handlePes(audioPes, payloadStart, pusi, false);
        } else if (pid == secondAudioPid) {
            // The sidecar is reassembled here rather than in handlePes, which finishes only video
            // or main-audio PES.
            if (pusi && secondAudioPes.active()) {
                finishSecondAudioPes(secondAudioPes.takeAndReset());
            }
            if (pusi) {
                secondAudioPes.start();
            }
            if (secondAudioPes.active()) {
                secondAudioPes.append(packet, payloadStart, PACKET_SIZE - payloadStart);
            }
        }
    }

    // -------------------------------------------------------------------------------------
    // PAT / PMT — learn which PIDs carry what
    // -------------------------------------------------------------------------------------

    private void handlePat(int payloadStart, boolean pusi) {
        if (!pusi) {
            return; // we only parse the head of each table, which rides a start indicator
        }
        // The pointer field counts the bytes before the section starts.
        int i = payloadStart + 1 + (packet[payloadStart] & 0xFF); // skip the pointer field
        // The 8-byte table header must fit in this packet.
        if (i + 8 > PACKET_SIZE) {
            return;
        }
        if ((packet[i] & 0xFF) != TABLE_ID_PAT) {
            return;
        }
        int sectionLength = ((packet[i + 1] & 0x0F) << 8) | (packet[i + 2] & 0xFF);
        // With sectionLength 13 entries span i+8 to i+12, one 4-byte entry. The clamp means a
        // table is read only as far as this packet.
        int entriesEnd = Math.min(i + 3 + sectionLength - 4, PACKET_SIZE); // minus CRC32
        for (int e = i + 8; e + 4 <= entriesEnd; e += 4) {
            int programNumber = ((packet[e] & 0xFF) << 8) | (packet[e + 1] & 0xFF);
            if (programNumber != 0) { // program 0 is the network PID, not the PMT
                // Only the first program's PMT is followed.
                pmtPid = ((packet[e + 2] & 0x1F) << 8) | (packet[e + 3] & 0xFF);
                break;
            }
        }
    }

    private void handlePmt(int payloadStart, boolean pusi) {
        if (!pusi) {
            return;
        }
        int i = payloadStart + 1 + (packet[payloadStart] & 0xFF);
        // The fixed PMT header through program_info_length is 12 bytes.
        if (i + 12 > PACKET_SIZE) {
            return;
        }
        if ((packet[i] & 0xFF) != TABLE_ID_PMT) {
            return;
        }
        int sectionLength = ((packet[i + 1] & 0x0F) << 8) | (packet[i + 2] & 0xFF);
        int entriesEnd = Math.min(i + 3 + sectionLength - 4, PACKET_SIZE);
        int programInfoLength = ((packet[i + 10] & 0x0F) << 8) | (packet[i + 11] & 0xFF);
        // Program descriptors are skipped.
        int pos = i + 12 + programInfoLength;
        while (pos + 5 <= entriesEnd) {
            int streamType = packet[pos] & 0xFF;
            int elementaryPid = ((packet[pos + 1] & 0x1F) << 8) | (packet[pos + 2] & 0xFF);
            int esInfoLength = ((packet[pos + 3] & 0x0F) << 8) | (packet[pos + 4] & 0xFF);
            // Only the first H.264 stream listed is kept.
            if (streamType == STREAM_TYPE_H264 && videoPid < 0) {
                videoPid = elementaryPid;
            } else if (streamType == STREAM_TYPE_AAC_ADTS) {
                // First listed is the main track, second is the 5.1 sidecar.
                if (audioPid < 0) {
                    audioPid = elementaryPid;
                } else if (secondAudioPid < 0 && elementaryPid != audioPid) {
                    secondAudioPid = elementaryPid;
                }
            }
            // Each entry is 5 bytes plus its descriptors.
            pos += 5 + esInfoLength;
        }
    }

    // -------------------------------------------------------------------------------------
    // PES reassembly
    // -------------------------------------------------------------------------------------

    private void handlePes(PesAccumulator pes, int payloadStart, boolean pusi, boolean isVideo) {
        if (pusi) {
            // A new access unit begins here, so the previous one is complete.
            if (pes.active()) {
                byte[] complete = pes.takeAndReset();
                if (isVideo) {
                    finishVideoPes(complete);
                } else {
                    finishAudioPes(complete);
                }
            }
            // Payload before the first unit start is never accumulated, since nothing is active
            // yet.
            pes.start();
        }
        if (pes.active()) {
            pes.append(packet, payloadStart, PACKET_SIZE - payloadStart);
        }
    }

    private void finishVideoPes(byte[] pes) {
        Timestamps ts = readTimestamps(pes);
        if (ts == null) {
            return;
        }
        int esStart = pesPayloadOffset(pes);
        // The copy leaves out the PES header, so the unit holds only Annex B bytes.
        byte[] annexB = Arrays.copyOfRange(pes, esStart, pes.length);
        listener.onVideo(new VideoAccessUnit(ts.pts, ts.dts, containsNal(annexB, NAL_TYPE_IDR), annexB));
    }

    private void finishAudioPes(byte[] pes) {
        Timestamps ts = readTimestamps(pes);
        if (ts == null) {
            return;
        }
        // The ADTS header behind the first frame's sync word carries the sample rate and channel count.
        int esStart = pesPayloadOffset(pes);
        int configuration = -1;
        int sampleRate = 0;
        // Four bytes are enough to reach the profile, rate and channel fields.
        if (esStart + 4 <= pes.length
                && (pes[esStart] & 0xFF) == 0xFF
                && (pes[esStart + 1] & 0xF0) == 0xF0) {
            // profile(2b) + sample-rate index(4b) + channel config(3b, spilling into the next byte)
            int profile = (pes[esStart + 2] & 0xFF) >> 6;
            int frequencyIndex = ((pes[esStart + 2] >> 2) & 0x0F);
            int channels = ((pes[esStart + 2] & 0x01) << 2) | ((pes[esStart + 3] & 0xFF) >> 6);
            // Packed as profile<<8 | index<<4 | channels; profile 1, index 3 and 2 channels give
            // 0x132.
            configuration = (profile << 8) | (frequencyIndex << 4) | channels;
            if (frequencyIndex < ADTS_SAMPLE_RATES.length) {
                sampleRate = ADTS_SAMPLE_RATES[frequencyIndex];
            }
        }
        listener.onAudio(ts.pts, countAdtsFrames(pes, esStart, pes.length), sampleRate, configuration);
    }

    private void finishSecondAudioPes(byte[] pes) {
        Timestamps ts = readTimestamps(pes);
        if (ts == null) {
            return;
        }
        int esStart = pesPayloadOffset(pes);
        listener.onSecondAudio(ts.pts, Arrays.copyOfRange(pes, esStart, pes.length));
    }

    private record Timestamps(long pts, long dts) {}

    /** Reads PTS/DTS from a PES header, or null if the header is malformed. A header without a
     *  PTS yields PTS 0. */
    private static Timestamps readTimestamps(byte[] pes) {
        // The fixed PES header is 9 bytes.
        if (pes.length < 9) {
            return null;
        }
        if (pes[0] != 0 || pes[1] != 0 || pes[2] != 1) {
            return null; // missing 0x000001 start code
        }
        int flags2 = pes[7] & 0xFF;
        boolean hasPts = (flags2 & 0x80) != 0;
        // PTS_DTS_flags: 10 means PTS only, 11 means both.
        boolean hasDts = (flags2 & 0xC0) == 0xC0;
        long pts = 0;
        long dts = 0;
        // A PTS flag with a truncated header still yields 0.
        if (hasPts && pes.length >= 14) {
            pts = readTimestamp(pes, 9);
            dts = pts;
            if (hasDts && pes.length >= 19) {
                dts = readTimestamp(pes, 14);
            }
        }
        return new Timestamps(pts, dts);
    }

    /** Decodes a 33-bit 90 kHz timestamp from five bytes of the PES header. */
    private static long readTimestamp(byte[] b, int off) {
        long b0 = b[off] & 0xFFL;
        long b1 = b[off + 1] & 0xFFL;
        long b2 = b[off + 2] & 0xFFL;
        long b3 = b[off + 3] & 0xFFL;
        long b4 = b[off + 4] & 0xFFL;
        // marker bits sit in the LSB of b0, b2 and b4: PTS[32..30] PTS[29..15] PTS[14..0]
        return (((b0 >> 1) & 0x07) << 30) | (b1 << 22) | ((b2 >> 1) << 15) | (b3 << 7) | (b4 >> 1);
    }

    private static int pesPayloadOffset(byte[] pes) {
        int headerDataLength = pes[8] & 0xFF;
        // Clamped so a bogus header length yields an empty payload rather than an out-of-range
        // copy.
        return Math.min(9 + headerDataLength, pes.length);
    }

    // -------------------------------------------------------------------------------------
    // H.264 helpers
    // -------------------------------------------------------------------------------------

    /** True if the Annex B access unit carries a NAL unit of the given type. */
    private static boolean containsNal(byte[] annexB, int nalType) {
        for (int i = 0; i + 3 < annexB.length; ) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                if ((annexB[i + 3] & 0x1F) == nalType) {
                    return true;
                }
                // Skips past the start code; a 4-byte 00 00 00 01 code is found one byte later.
                i += 3;
            } else {
                i++;
            }
        }
        return false;
    }

    /**
     * Counts the ADTS frames in a block — one AAC frame is 1024 samples, so this times 1024 over
     * the sample rate is the PES's duration.
     *
     * <p>Walks the frame headers by their own length fields rather than scanning for the sync
     * word, since coded audio can contain the sync pattern.
     */
    private static int countAdtsFrames(byte[] es, int start, int end) {
        // Three frames at 48 kHz are 3072 samples, 64 ms.
        int count = 0;
        int i = start;
        // Six bytes cover the 13-bit length field.
        while (i + 6 <= end && (es[i] & 0xFF) == 0xFF && (es[i + 1] & 0xF0) == 0xF0) {
            int length = ((es[i + 3] & 0x03) << 11) | ((es[i + 4] & 0xFF) << 3) | ((es[i + 5] & 0xFF) >> 5);
            if (length < 7) {
                break; // corrupt or a foreign sync match; stop before walking in circles
            }
            count++;
            i += length;
        }
        return count;
    }
}
