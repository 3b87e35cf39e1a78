// Stand-in for the AON library's entry point: binary tags over a ByteBuf and the text form of config files.
package dev.calbevel.aon;

import dev.calbevel.aon.tags.BoolTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.DoubleTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.LongTag;
import dev.calbevel.aon.tags.MapTag;
import dev.calbevel.aon.tags.StringTag;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary form is one type byte per tag, then its body: lengths and counts as unsigned
 * varints, strings as UTF-8, maps as count then key/tag pairs. It is self-delimiting, so other
 * fields may follow it in the same buffer.
 */
public final class AON {

    private static final byte[] MAGIC = {'A', 'O', 'N', 1};

    private static final int BOOL = 1;
    private static final int LONG = 2;
    /** A long as a zig-zag varint: what compact writing uses, since most config numbers are small. */
    private static final int VARLONG = 3;
    private static final int DOUBLE = 4;
    private static final int STRING = 5;
    private static final int LIST = 6;
    private static final int MAP = 7;

    /** Guards the writer against a map that contains itself, which would otherwise never end. */
    private static final int MAX_WRITE_DEPTH = 512;

    private AON() {}

    /**
     * Writes one tag. {@code header} puts a magic and version first, and the reader must be told
     * the same; {@code compact} writes whole numbers as varints, which any reader accepts.
     */
    public static void writeTag(ByteBuf out, DataTag tag, boolean header, boolean compact) throws IOException {
        if (header) {
            out.writeBytes(MAGIC);
        }
        write(out, tag, compact, 0);
    }

    /**
     * Reads one tag written by {@link #writeTag} with the same {@code header}. Anything past the
     * limits, malformed, cut short or not of the asked type fails with an IOException before it is
     * built.
     */
    public static <T extends DataTag> T readTag(ByteBuf in, boolean header, Class<T> type, AonLimits limits)
            throws IOException {
        Reader reader = new Reader(in, limits);
        if (header) {
            for (byte b : MAGIC) {
                if (reader.readByte() != b) {
                    throw new IOException("not AON: the header is missing or of another version");
                }
            }
        }
        DataTag tag = reader.read(0);
        if (!type.isInstance(tag)) {
            throw new IOException("expected " + type.getSimpleName() + ", found " + tag.getClass().getSimpleName());
        }
        return type.cast(tag);
    }

    /** The readable text form of a config file: one entry per line, comments as {@code #} lines. */
    public static String toText(MapTag root) {
        return AonText.write(root);
    }

    /** Parses the text form; a syntax error names its line. */
    public static MapTag fromText(String text) throws IOException {
        return AonText.read(text);
    }

    private static void write(ByteBuf out, DataTag tag, boolean compact, int depth) throws IOException {
        if (depth > MAX_WRITE_DEPTH) {
            throw new IOException("tags nest deeper than " + MAX_WRITE_DEPTH + "; does a map contain itself?");
        }
        if (tag instanceof BoolTag b) {
            out.writeByte(BOOL);
            out.writeByte(b.value() ? 1 : 0);
        } else if (tag instanceof LongTag l && compact) {
            out.writeByte(VARLONG);
            writeVarLong(out, (l.value() << 1) ^ (l.value() >> 63));
        } else if (tag instanceof LongTag l) {
            out.writeByte(LONG);
            out.writeLong(l.value());
        } else if (tag instanceof DoubleTag d) {
            out.writeByte(DOUBLE);
            out.writeDouble(d.value());
        } else if (tag instanceof StringTag s) {
            out.writeByte(STRING);
            writeString(out, s.value());
        } else if (tag instanceof ListTag list) {
            out.writeByte(LIST);
            writeVarLong(out, list.items().size());
            for (DataTag item : list.items()) {
                write(out, item, compact, depth + 1);
            }
        } else {
            MapTag map = (MapTag) tag;
            out.writeByte(MAP);
            writeVarLong(out, map.size());
            for (String key : map.keys()) {
                writeString(out, key);
                write(out, map.get(key), compact, depth + 1);
            }
        }
    }

    private static void writeString(ByteBuf out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarLong(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static void writeVarLong(ByteBuf out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte((int) v);
    }

    /** Counts every byte it takes, so the byte cap holds however the input is shaped. */
    private static final class Reader {
        private final ByteBuf in;
        private final AonLimits limits;
        private final int start;

        Reader(ByteBuf in, AonLimits limits) {
            this.in = in;
            this.limits = limits;
            this.start = in.readerIndex();
        }

        DataTag read(int depth) throws IOException {
            int type = readByte();
            return switch (type) {
                case BOOL -> switch (readByte()) {
                    case 0 -> new BoolTag(false);
                    case 1 -> new BoolTag(true);
                    default -> throw new IOException("a true/false byte is neither 0 nor 1");
                };
                case LONG -> {
                    take(8);
                    yield new LongTag(in.readLong());
                }
                case VARLONG -> {
                    long zigzag = readVarLong();
                    yield new LongTag((zigzag >>> 1) ^ -(zigzag & 1));
                }
                case DOUBLE -> {
                    take(8);
                    yield new DoubleTag(in.readDouble());
                }
                case STRING -> new StringTag(readString());
                case LIST -> {
                    int count = readCount(depth);
                    List<DataTag> items = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        items.add(read(depth + 1));
                    }
                    yield new ListTag(items);
                }
                case MAP -> {
                    int count = readCount(depth);
                    MapTag map = new MapTag();
                    for (int i = 0; i < count; i++) {
                        String key = readString();
                        if (map.get(key) != null) {
                            throw new IOException("the key '" + key + "' appears twice in one map");
                        }
                        map.put(key, read(depth + 1));
                    }
                    yield map;
                }
                default -> throw new IOException("unknown tag type " + type);
            };
        }

        /** A list's or map's entry count, checked against the depth and entry limits first. */
        private int readCount(int depth) throws IOException {
            if (depth + 1 > limits.maxDepth()) {
                throw new IOException("lists and maps nest deeper than " + limits.maxDepth());
            }
            long count = readVarLong();
            if (count > limits.maxEntries()) {
                throw new IOException(count + " entries is more than " + limits.maxEntries());
            }
            return (int) count;
        }

        private String readString() throws IOException {
            long length = readVarLong();
            if (length > Integer.MAX_VALUE) {
                throw new IOException("a string of " + length + " bytes");
            }
            take((int) length);
            byte[] bytes = new byte[(int) length];
            in.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private long readVarLong() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = readByte() & 0xFF;
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("a varint longer than 10 bytes");
        }

        int readByte() throws IOException {
            take(1);
            return in.readByte();
        }

        /** Fails before reading n more bytes past the byte cap or the end of the input. */
        private void take(int n) throws IOException {
            long after = (long) in.readerIndex() - start + n;
            if (after > limits.maxBytes()) {
                throw new IOException("more than " + limits.maxBytes() + " bytes");
            }
            if (n > in.readableBytes()) {
                throw new IOException("the input ends inside a tag");
            }
        }
    }
}
