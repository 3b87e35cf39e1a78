package com.callaza.soundstage.core.ffmpeg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a tar stream one entry at a time, with nothing unpacked by itself: ustar and GNU headers,
 * GNU long names and link names, and pax extended headers for path, link path and size. A header
 * whose checksum fails and a stream that ends inside an entry are errors.
 */
public final class TarReader {

    private static final int BLOCK = 512;
    /** The longest long name or pax header read into memory. */
    private static final int MAX_META_BYTES = 1 << 20;

    public enum Type {
        FILE,
        SYMLINK,
        /** Directories, hard links, devices and anything else: no file of their own to write. */
        OTHER
    }

    /** One entry; {@code linkName} is null unless it is a symlink. */
    public record Entry(String name, Type type, String linkName) {
    }

    private final InputStream in;
    private final byte[] header = new byte[BLOCK];
    /** Bytes of the current entry's content not yet read, then the zeros padding its last block. */
    private long remaining;
    private long padding;
    private final InputStream content = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) return -1;
            int n = in.read(buffer, offset, (int) Math.min(length, remaining));
            if (n < 0) throw new EOFException("the tar stream ends inside an entry");
            remaining -= n;
            return n;
        }

        @Override
        public void close() {
            // The tar stream stays open for the entries after this one.
        }
    };

    public TarReader(InputStream in) {
        this.in = in;
    }

    /** The next entry, or null at the end of the archive. Whatever is left of the last entry's content is skipped. */
    public Entry next() throws IOException {
        skip(remaining + padding);
        remaining = 0;
        padding = 0;
        String longName = null;
        String longLink = null;
        Map<String, String> pax = Map.of();
        while (true) {
            if (!readBlock() || isZero(header)) return null;
            if (checksum(header) != number(header, 148, 8)) throw new IOException("a tar header fails its checksum");
            char flag = (char) header[156];
            long size = number(header, 124, 12);
            if (flag == 'L' || flag == 'K' || flag == 'x' || flag == 'g') {
                byte[] meta = readMeta(size);
                if (flag == 'L') longName = text(meta, 0, meta.length);
                else if (flag == 'K') longLink = text(meta, 0, meta.length);
                // Global pax headers name nothing this reader uses.
                else if (flag == 'x') pax = pax(meta);
                continue;
            }
            String name = text(header, 0, 100);
            // Only POSIX ustar ("ustar\0") has a name prefix; GNU's "ustar  " keeps other fields there.
            if (header[257] == 'u' && header[258] == 's' && header[259] == 't' && header[260] == 'a'
                    && header[261] == 'r' && header[262] == 0 && header[345] != 0) {
                name = text(header, 345, 155) + "/" + name;
            }
            name = pax.getOrDefault("path", longName != null ? longName : name);
            String link = pax.getOrDefault("linkpath", longLink != null ? longLink : text(header, 157, 100));
            if (pax.containsKey("size")) size = paxSize(pax.get("size"));
            // Links, devices, directories and fifos carry no data whatever their size field says;
            // every other type, unknown ones included, is followed by its size.
            remaining = "123456".indexOf(flag) < 0 ? size : 0;
            padding = (BLOCK - remaining % BLOCK) % BLOCK;
            Type type = flag == '2' ? Type.SYMLINK
                    : (flag == '0' || flag == '7' || (flag == 0 && !name.endsWith("/"))) ? Type.FILE : Type.OTHER;
            return new Entry(name, type, type == Type.SYMLINK ? link : null);
        }
    }

    /**
     * The current entry's bytes, ending where the entry does. Closing it leaves the tar stream
     * open; moving to the next entry skips what was not read.
     */
    public InputStream content() {
        return content;
    }

    private boolean readBlock() throws IOException {
        int read = in.readNBytes(header, 0, BLOCK);
        if (read == 0) return false;
        if (read < BLOCK) throw new EOFException("the tar stream ends inside a header");
        return true;
    }

    private byte[] readMeta(long size) throws IOException {
        if (size > MAX_META_BYTES) throw new IOException("a tar name or pax header is too long");
        byte[] meta = in.readNBytes((int) size);
        if (meta.length < size) throw new EOFException("the tar stream ends inside an entry");
        skip((BLOCK - size % BLOCK) % BLOCK);
        return meta;
    }

    private void skip(long bytes) throws IOException {
        byte[] buffer = new byte[BLOCK * 16];
        while (bytes > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, bytes));
            if (n < 0) throw new EOFException("the tar stream ends inside an entry");
            bytes -= n;
        }
    }

    /** pax records, each "length key=value\n", with length counting the whole record. */
    private static Map<String, String> pax(byte[] meta) throws IOException {
        Map<String, String> records = new HashMap<>();
        int at = 0;
        while (at < meta.length) {
            int space = at;
            while (space < meta.length && meta[space] != ' ') space++;
            int length;
            try {
                length = Integer.parseInt(new String(meta, at, space - at, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                throw new IOException("a pax header is malformed");
            }
            int end = at + length;
            if (length <= 0 || end > meta.length || space >= end || meta[end - 1] != '\n') {
                throw new IOException("a pax header is malformed");
            }
            String record = new String(meta, space + 1, end - space - 2, StandardCharsets.UTF_8);
            int equals = record.indexOf('=');
            if (equals < 0) throw new IOException("a pax header is malformed");
            records.put(record.substring(0, equals), record.substring(equals + 1));
            at = end;
        }
        return records;
    }

    private static long paxSize(String value) throws IOException {
        try {
            long size = Long.parseLong(value);
            if (size >= 0) return size;
        } catch (NumberFormatException ignored) {
            // Refused below.
        }
        throw new IOException("a pax header gives a bad size");
    }

    /** An octal field, or GNU's base-256 form (first byte's top bit set) for big values. */
    private static long number(byte[] block, int offset, int length) throws IOException {
        if ((block[offset] & 0x80) != 0) {
            // A negative base-256 value (0xFF lead) is not a size or checksum.
            if ((block[offset] & 0x40) != 0) throw new IOException("a tar header holds a negative number");
            long value = block[offset] & 0x3F;
            for (int i = 1; i < length; i++) {
                if (value >>> 55 != 0) throw new IOException("a tar header holds a number too large");
                value = (value << 8) | (block[offset + i] & 0xFF);
            }
            return value;
        }
        long value = 0;
        int i = offset;
        int end = offset + length;
        while (i < end && block[i] == ' ') i++;
        for (; i < end && block[i] >= '0' && block[i] <= '7'; i++) {
            if (value >>> 60 != 0) throw new IOException("a tar header holds a number too large");
            value = value * 8 + (block[i] - '0');
        }
        // The digits end with a space or NUL, or fill the field.
        if (i < end && block[i] != ' ' && block[i] != 0) throw new IOException("a tar header holds a malformed number");
        return value;
    }

    /** The header's byte sum with the checksum field counted as spaces. */
    private static long checksum(byte[] block) {
        long sum = 0;
        for (int i = 0; i < BLOCK; i++) sum += i >= 148 && i < 156 ? ' ' : block[i] & 0xFF;
        return sum;
    }

    private static boolean isZero(byte[] block) {
        for (byte b : block) if (b != 0) return false;
        return true;
    }

    /** A field up to its first NUL. */
    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) end++;
        return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
    }
}
