/*
 * Builds small tar archives in memory, one ustar header per entry from the entry helper, and
 * checks that TarReader applies GNU long names and pax paths to the entry that follows them,
 * reports directories as OTHER and symlinks with their target, skips content left unread, and
 * fails on a cut archive or a corrupted header.
 */
package com.callaza.soundstage.core.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Tar unpacking. */
class TarReaderTest {

    /**
     * The name is 112 characters, 52 of prefix and 60 of d, past the 100-byte name field, so it
     * can only come through a long-name or pax entry.
     */
    private static final String LONG = "ffmpeg-n9.0.1-11-ge47273f4d9-linux64-gpl-shared-9.0/" + "d".repeat(60);

    @Test
    void readsLongNamesPaxPathsAndLinksEntryByEntry() throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // The L entry carries the next entry's full name ending in NUL; the name truncated-name in
        // that next header must be overridden.
        entry(tar, "././@LongLink", 'L', (LONG + "/bin/ffmpeg\0").getBytes(StandardCharsets.UTF_8), "");
        entry(tar, "truncated-name", '0', "abc".getBytes(StandardCharsets.UTF_8), "");
        // A pax record counts its own length, here three digits.
        String pax = " path=" + LONG + "/bin/ffprobe\n";
        // The pax record is 131 characters, from the space through the newline, and 131 plus its
        // three digits is 134, the length it gives.
        entry(tar, "PaxHeader", 'x', ((pax.length() + 3) + pax).getBytes(StandardCharsets.UTF_8), "");
        // This entry takes its name from the pax record; its 600 bytes pad to 1024 and are never
        // read.
        entry(tar, "short", '0', new byte[600], "");
        entry(tar, "root/lib/", '5', new byte[0], "");
        entry(tar, "root/lib/libx.so", '2', new byte[0], "libx.so.1");
        entry(tar, "root/after", '0', "z".getBytes(StandardCharsets.UTF_8), "");
        // Two zero blocks end the archive, and next then returns null.
        tar.write(new byte[1024]);

        TarReader reader = new TarReader(new ByteArrayInputStream(tar.toByteArray()));
        assertEquals(new TarReader.Entry(LONG + "/bin/ffmpeg", TarReader.Type.FILE, null), reader.next());
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), reader.content().readAllBytes());
        // Its 600 bytes are left unread: next() skips them.
        assertEquals(new TarReader.Entry(LONG + "/bin/ffprobe", TarReader.Type.FILE, null), reader.next());
        assertEquals(TarReader.Type.OTHER, reader.next().type());
        assertEquals(new TarReader.Entry("root/lib/libx.so", TarReader.Type.SYMLINK, "libx.so.1"), reader.next());
        assertEquals("root/after", reader.next().name());
        assertArrayEquals("z".getBytes(StandardCharsets.UTF_8), reader.content().readAllBytes());
        assertNull(reader.next());
    }

    @Test
    void aCutOrCorruptArchiveFails() throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        entry(tar, "root/bin/ffmpeg", '0', new byte[600], "");
        byte[] whole = tar.toByteArray();
        // The cut keeps the 512-byte header and 300 of the 600 data bytes, so the header reads but
        // its content runs out early.
        TarReader cut = new TarReader(new ByteArrayInputStream(Arrays.copyOf(whole, 512 + 300)));
        cut.next();
        assertThrows(IOException.class, () -> cut.content().readAllBytes());
        // Flipping a bit in the name changes the byte sum, which no longer matches the stored
        // checksum.
        whole[0] ^= 1;
        assertThrows(IOException.class, () -> new TarReader(new ByteArrayInputStream(whole)).next());
    }

    /** One ustar header with its data, padded to whole blocks. */
    private static void entry(ByteArrayOutputStream tar, String name, char type, byte[] data, String link) throws IOException {
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, "0000644");
        // The size is 11 octal digits at offset 124; mode, mtime, type flag, link name and the
        // ustar magic with version 00 go at their fixed ustar offsets.
        put(header, 124, String.format("%011o", data.length));
        put(header, 136, "00000000000");
        header[156] = (byte) type;
        put(header, 157, link);
        put(header, 257, "ustar\0" + "00");
        // The checksum is summed with its own eight bytes counted as spaces, then stored as six
        // octal digits and a NUL, leaving the last space in place.
        Arrays.fill(header, 148, 156, (byte) ' ');
        int sum = 0;
        for (byte b : header) sum += b & 0xFF;
        put(header, 148, String.format("%06o\0", sum));
        tar.write(header);
        tar.write(data);
        // Data is padded to a whole block: 600 bytes get (512 - 88) % 512 = 424 more, and 0 bytes
        // get none.
        tar.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] block, int at, String text) {
        // Text is copied with no terminator or length check; the zero-filled block supplies the
        // NUL padding, so it must exceed no field width.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, block, at, bytes.length);
    }
}
