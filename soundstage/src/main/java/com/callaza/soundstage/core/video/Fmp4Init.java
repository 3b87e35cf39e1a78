/*
 * Turns the raw bytes of a fragmented MP4 init segment into the first H.264 or HEVC picture track,
 * the first AAC track and the per-track `trex` defaults. `parse` locates the top-level `moov` box
 * and walks its direct children. Each `trak` goes through `track`, which descends tkhd, mdia,
 * mdhd, minf, stbl and stsd, then hands the first sample entry to `video`, `hevcVideo` or `audio`.
 * Each `trex` inside `mvex` fills the defaults map. `Box` gives bounds-checked views of box
 * headers, and `BitReader` walks the AudioSpecificConfig bit by bit.
 */
package com.callaza.soundstage.core.video;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What comes out of the `init` segment of a fragmented MP4: the first H.264 or HEVC picture track, the
 * first AAC track and each track's defaults. No general sample-entry parser - just the supported
 * cases, named where they fail.
 */
public record Fmp4Init(Video video, Audio audio, Map<Integer, Defaults> defaults) {

    /**
     * For H.264, parameterSets holds every SPS followed by every PPS; for HEVC it holds VPS, then
     * SPS, then PPS. nalLengthSize is always between 1 and 4.
     */
    public record Video(int trackId, long timescale, boolean hevc, List<byte[]> parameterSets, int nalLengthSize) {
    }

    /**
     * profile is the AAC object type minus one, so 0 to 3. frequencyIndex is a 4-bit index below
     * 15.
     */
    public record Audio(int trackId, long timescale, int profile, int frequencyIndex, int channels) {
    }

    /** The `tfhd` fallbacks of one track. */
    public record Defaults(long duration, long size, int flags) {
    }

    /**
     * When several tracks match, the first picture track and the first AAC track in box order win.
     * Either may be null, but not both. A repeated `trex` track id replaces the earlier entry.
     * Defaults may also name tracks that were not returned.
     */
    public static Fmp4Init parse(final byte[] init) throws IOException {
        Video video = null;
        Audio audio = null;
        final Map<Integer, Defaults> defaults = new HashMap<>();
        final Box moov = Box.find(init, 0, init.length, "moov");
        if (moov == null) {
            throw new IOException("the init segment has no moov");
        }
        for (final Box box : Box.children(init, moov.contentStart(), moov.end())) {
            if (box.is("trak")) {
                final Object track = track(init, box);
                // `track` yields a Video, an Audio or null, and `instanceof` is false for null, so
                // unsupported tracks fall through both checks.
                if (track instanceof Video v && video == null) {
                    video = v;
                }
                if (track instanceof Audio a && audio == null) {
                    audio = a;
                }
            }
            else if (box.is("mvex")) {
                for (final Box trex : Box.children(init, box.contentStart(), box.end())) {
                    if (trex.is("trex")) {
                        final ByteBuffer b = trex.content(init);
                        // A `trex` body is six 4-byte fields; the default sample description index
                        // is read only to skip it.
                        b.getInt(); // version, flags
                        final int trackId = b.getInt();
                        b.getInt(); // default_sample_description_index
                        final long duration = Integer.toUnsignedLong(b.getInt());
                        final long size = Integer.toUnsignedLong(b.getInt());
                        final int flags = b.getInt();
                        defaults.put(trackId, new Defaults(duration, size, flags));
                    }
                }
            }
        }
        if (video == null && audio == null) {
            throw new IOException("the init segment has neither a picture nor AAC");
        }
        return new Fmp4Init(video, audio, Map.copyOf(defaults));
    }

    private static Object track(final byte[] data, final Box trak) throws IOException {
        final Box tkhd = Box.find(data, trak.contentStart(), trak.end(), "tkhd");
        final Box mdia = Box.find(data, trak.contentStart(), trak.end(), "mdia");
        if (tkhd == null || mdia == null) {
            return null;
        }
        final ByteBuffer t = tkhd.content(data);
        final int version = t.get() & 0xFF;
        // Offsets are relative to the sliced content. Version 1 has 1 version byte, 3 flag bytes
        // and two 8-byte dates (1 + 3 + 16 = 20); version 0 has 4-byte dates (4 + 8 = 12).
        // track_ID comes next.
        t.position(version == 1 ? 20 : 12); // version, flags, dates
        final int trackId = t.getInt();
        final Box mdhd = Box.find(data, mdia.contentStart(), mdia.end(), "mdhd");
        final Box minf = Box.find(data, mdia.contentStart(), mdia.end(), "minf");
        if (mdhd == null || minf == null) {
            return null;
        }
        final ByteBuffer m = mdhd.content(data);
        final int mdhdVersion = m.get() & 0xFF;
        // The mdhd header has the same layout, so the timescale sits where tkhd keeps its track
        // id.
        m.position(mdhdVersion == 1 ? 20 : 12); // version, flags, dates
        final long timescale = Integer.toUnsignedLong(m.getInt());

        // Throwing here, rather than returning null, makes a zero timescale fail the whole parse
        // instead of skipping the track.
        if (timescale == 0) {
            throw new IOException("track " + trackId + " has no timescale");
        }

        final Box stbl = Box.find(data, minf.contentStart(), minf.end(), "stbl");
        final Box stsd = stbl == null ? null : Box.find(data, stbl.contentStart(), stbl.end(), "stsd");
        if (stsd == null) {
            return null;
        }
        // version, flags, the entry count
        final List<Box> entries = Box.children(data, stsd.contentStart() + 8, stsd.end());
        if (entries.isEmpty()) {
            return null;
        }
        // Only the first sample entry decides the codec; any further entries are ignored.
        final Box entry = entries.get(0);

        if (entry.is("avc1") || entry.is("avc3")) {
            // The VisualSampleEntry is 78 bytes before its child boxes.
            final Box avcC = Box.find(data, entry.contentStart() + 78, entry.end(), "avcC");
            return avcC == null ? null : video(data, avcC, trackId, timescale);
        }
        if (entry.is("hvc1") || entry.is("hev1")) {
            // HEVC entries use the same VisualSampleEntry layout, so their child boxes also start
            // 78 bytes in.
            final Box hvcC = Box.find(data, entry.contentStart() + 78, entry.end(), "hvcC");
            return hvcC == null ? null : hevcVideo(data, hvcC, trackId, timescale);
        }
        if (entry.is("mp4a")) {
            // The AudioSampleEntry: 28 bytes before esds.
            final Box esds = Box.find(data, entry.contentStart() + 28, entry.end(), "esds");
            return esds == null ? null : audio(data, esds, trackId, timescale);
        }
        return null;
    }

    /**
     * avcC starts with four single-byte fields. The fifth byte carries lengthSizeMinusOne in its
     * low two bits. Then come an SPS count in the low five bits of one byte, the SPSs, a full-byte
     * PPS count and the PPSs.
     */
    private static Video video(final byte[] data, final Box avcC, final int trackId, final long timescale) throws IOException {
        final ByteBuffer b = avcC.content(data);
        b.get(); // configurationVersion
        b.get(); // AVCProfileIndication
        b.get(); // profile_compatibility
        b.get(); // AVCLevelIndication
        // For example, the common byte 0xFF gives (0xFF & 3) + 1 = 4-byte NAL length prefixes.
        final int nalLengthSize = (b.get() & 0x03) + 1;
        // Java evaluates arguments left to right, so the count byte is consumed before
        // `parameterSets` starts reading the sets.
        final List<byte[]> sps = parameterSets(b, b.get() & 0x1F);
        final List<byte[]> pps = parameterSets(b, b.get() & 0xFF);
        if (sps.isEmpty() || pps.isEmpty()) {
            throw new IOException("the H.264 track has no SPS or PPS");
        }
        final List<byte[]> sets = new ArrayList<>(sps);
        sets.addAll(pps);
        return new Video(trackId, timescale, false, List.copyOf(sets), nalLengthSize);
    }

    private static Video hevcVideo(final byte[] data, final Box hvcC, final int trackId, final long timescale) throws IOException {
        final ByteBuffer b = hvcC.content(data);
        if (b.remaining() < 23) {
            throw new IOException("hvcC cut short");
        }
        // Position 21 holds lengthSizeMinusOne and position 22 holds numOfArrays, which is why 23
        // bytes are required above.
        b.position(21); // the fixed fields before lengthSizeMinusOne
        final int nalLengthSize = (b.get() & 0x03) + 1;
        final int arrays = b.get() & 0xFF;
        // Types 32, 33 and 34 are VPS, SPS and PPS, so ascending key order yields them in that
        // order.
        final TreeMap<Integer, List<byte[]>> byType = new TreeMap<>(); // VPS, SPS, PPS order
        for (int i = 0; i < arrays; i++) {
            if (b.remaining() < 3) {
                throw new IOException("hvcC cut short");
            }
            final int type = b.get() & 0x3F;
            final int count = b.getShort() & 0xFFFF;
            final List<byte[]> nals = parameterSets(b, count);
            // Arrays of other NAL types, such as SEI, are still read so the buffer advances, but
            // they are dropped.
            if (type >= 32 && type <= 34) {
                byType.computeIfAbsent(type, t -> new ArrayList<>()).addAll(nals);
            }
        }
        // Only keys 32 to 34 are ever inserted, so three keys means an array of each type was
        // seen.
        if (byType.size() < 3) {
            throw new IOException("the HEVC track lacks a VPS, SPS or PPS");
        }
        final List<byte[]> sets = new ArrayList<>();
        byType.values().forEach(sets::addAll);
        return new Video(trackId, timescale, true, List.copyOf(sets), nalLengthSize);
    }

    /**
     * Reads `count` entries, each a big-endian 16-bit length followed by that many bytes, and
     * leaves `b` just past the last one. A count of 0 returns an empty list. Lengths 0x00 0x1A,
     * for example, take the next 26 bytes.
     */
    private static List<byte[]> parameterSets(final ByteBuffer b, final int count) throws IOException {
        final List<byte[]> sets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (b.remaining() < 2) {
                throw new IOException("a parameter set runs past its box");
            }
            final int length = b.getShort() & 0xFFFF;
            if (b.remaining() < length) {
                throw new IOException("a parameter set runs past its box");
            }
            final byte[] set = new byte[length];
            b.get(set);
            sets.add(set);
        }
        return sets;
    }

    /**
     * Walks the MPEG-4 descriptors after the 4-byte version and flags until a DecoderSpecificInfo
     * is found. The ES_Descriptor and DecoderConfigDescriptor cases consume only their fixed
     * fields, not their length, so the loop continues into the descriptors nested inside them.
     * Unknown tags are skipped whole, clamped to the buffer end.
     */
    private static Audio audio(final byte[] data, final Box esds, final int trackId, final long timescale) throws IOException {
        final ByteBuffer b = esds.content(data);
        b.getInt(); // version, flags
        byte[] config = null;
        while (b.hasRemaining() && config == null) {
            final int tag = b.get() & 0xFF;
            final int length = descriptorLength(b);
            switch (tag) {
                case 0x03 -> { // ES_Descriptor
                    b.getShort(); // ES_ID
                    final int flags = b.get() & 0xFF;
                    if ((flags & 0x80) != 0) {
                        b.getShort(); // depends_on
                    }
                    if ((flags & 0x40) != 0) {
                        // The URL is one length byte followed by that many bytes.
                        b.position(b.position() + (b.get() & 0xFF)); // URL
                    }
                    if ((flags & 0x20) != 0) {
                        b.getShort(); // OCR_ES_Id
                    }
                }
                // 13 bytes: objectTypeIndication 1, stream type and flags 1, bufferSizeDB 3,
                // maxBitrate 4, avgBitrate 4.
                case 0x04 -> b.position(b.position() + 13); // DecoderConfigDescriptor header
                case 0x05 -> { // DecoderSpecificInfo - the AudioSpecificConfig
                    if (length > b.remaining()) {
                        throw new IOException("esds cut short");
                    }
                    config = new byte[length];
                    b.get(config);
                }
                default -> b.position(Math.min(b.limit(), b.position() + length));
            }
        }
        // The object type, frequency index and channel fields take at least 5 + 4 + 4 = 13 bits,
        // so one byte is never enough.
        if (config == null || config.length < 2) {
            throw new IOException("the AAC track has no decoder configuration");
        }
        // For example, config bytes 0x12 0x10 read as bits 00010 0100 0010: object type 2 (AAC
        // LC), index 4 (44100) and channel configuration 2.
        final BitReader bits = new BitReader(config);
        int objectType = objectType(bits);
        final int frequencyIndex = bits.read(4);
        final int explicitRate = frequencyIndex == 15 ? bits.read(24) : 0;
        final int channels = bits.read(4);
        // For SBR (5) or PS (29), the extension frequency is skipped and the core object type is
        // read next. The profile then reflects the core codec, while the frequency index stays the
        // base one read earlier.
        if (objectType == 5 || objectType == 29) {
            final int extension = bits.read(4); // extension frequency
            if (extension == 15) {
                bits.read(24);
            }
            objectType = objectType(bits);
        }
        // An explicit rate is mapped to the closest table entry; 44000, for instance, becomes
        // index 4 (44100).
        final int index = frequencyIndex == 15 ? nearestIndex(explicitRate) : frequencyIndex;
        if (objectType < 1 || objectType > 4) {
            // The profile field holds only object types 1 to 4.
            objectType = 2;
        }
        // AAC LC (object type 2) becomes profile 1.
        return new Audio(trackId, timescale, objectType - 1, index, channels);
    }

    private static int objectType(final BitReader bits) throws IOException {
        final int type = bits.read(5);
        // 31 is an escape: six more bits follow, so 31 then 000010 gives 32 + 2 = 34.
        return type == 31 ? 32 + bits.read(6) : type;
    }

    /**
     * Listed in AAC sampling-frequency-index order, so index 3 is 48000 and 7350 is index 12.
     */
    static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private static int nearestIndex(final int rate) {
        int best = 3; // 48 000
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            // The strict comparison keeps the earlier best on a tie; a rate of 0 ends at index 12
            // (7350).
            if (Math.abs(SAMPLE_RATES[i] - rate) < Math.abs(SAMPLE_RATES[best] - rate)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Decodes the expandable descriptor size: up to four bytes of seven bits each, where a set
     * high bit means another byte follows. Bytes 0x80 0x80 0x80 0x22 give 34. The loop stops early
     * at the buffer end.
     */
    private static int descriptorLength(final ByteBuffer b) {
        int length = 0;
        for (int i = 0; i < 4 && b.hasRemaining(); i++) {
            final int next = b.get() & 0xFF;
            length = (length << 7) | (next & 0x7F);
            if ((next & 0x80) == 0) {
                break;
            }
        }
        return length;
    }

    /**
     * Reads most-significant bit first, keeping a cursor that carries over between calls.
     */
    private static final class BitReader {
        private final byte[] data;
        private int bit;

        BitReader(final byte[] data) {
            this.data = data;
        }

        int read(final int count) throws IOException {
            int value = 0;
            for (int i = 0; i < count; i++) {
                if (bit >= data.length * 8) {
                    throw new IOException("the AAC decoder configuration is cut short");
                }
                // `bit >> 3` picks the byte, and `7 - (bit & 7)` shifts the wanted bit down from
                // the top.
                value = (value << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
                bit++;
            }
            return value;
        }
    }

    /** Just enough box structure for the init segment. */
    record Box(String type, int start, int headerSize, long size) {
        /**
         * start is an absolute offset in the segment, headerSize is 8 or 16, and size counts the
         * header too.
         */
        int contentStart() {
            return start + headerSize;
        }

        int end() {
            // The cast cannot lose bits, because `at` rejects any box whose end passes the int
            // container bound.
            return (int) (start + size);
        }

        boolean is(final String name) {
            return type.equals(name);
        }

        ByteBuffer content(final byte[] data) {
            // The slice makes position 0 the first content byte, which the fixed offsets in
            // `track` and `hevcVideo` rely on.
            return ByteBuffer.wrap(data, contentStart(), end() - contentStart()).slice();
        }

        /**
         * Splits [from, to) into consecutive sibling boxes and ignores fewer than 8 trailing
         * bytes. Every box is at least its header size long, so each step advances.
         */
        static List<Box> children(final byte[] data, final int from, final int to) throws IOException {
            final List<Box> boxes = new ArrayList<>();
            for (int at = from; at + 8 <= to;) {
                final Box box = at(data, at, to);
                boxes.add(box);
                at = box.end();
            }
            return boxes;
        }

        /**
         * Searches direct children only and returns the first match, or null.
         */
        static Box find(final byte[] data, final int from, final int to, final String type) throws IOException {
            for (final Box box : children(data, from, to)) {
                if (box.is(type)) {
                    return box;
                }
            }
            return null;
        }

        /**
         * A size of 1 means a 64-bit size follows the type, giving a 16-byte header; a size of 0
         * means the box runs to the container end `to`.
         */
        static Box at(final byte[] data, final int at, final int to) throws IOException {
            long size = Integer.toUnsignedLong(ByteBuffer.wrap(data, at, 4).getInt());
            final String type = new String(data, at + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                if (at + 16 > to) {
                    throw new IOException("box " + type + " cut short");
                }
                size = ByteBuffer.wrap(data, at + 8, 8).getLong();
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) {
                throw new IOException("box " + type + " runs past its container");
            }
            return new Box(type, at, header, size);
        }
    }
}
