// Stand-in for Minecraft's world save: a level's block states and block entities written to the game folder on stop and read back on start.
package net.minecraft.world.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.loading.FMLPaths;

/**
 * {@code <game folder>/world/blocks.dat}: one entry per block (position, block id, property values by name, and
 * the block entity's {@code saveWithFullMetadata} tag). Loading puts the states and block entities back without
 * placement hooks, as chunk loading does.
 */
public final class LevelSave {
    private LevelSave() {
    }

    public static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("world").resolve("blocks.dat");
    }

    public static void save(Level level) {
        try {
            saveOrThrow(level);
        } catch (IOException | RuntimeException e) {
            // As the game does, a failed save is reported and the server still stops.
            System.err.println("[host] the world could not be saved: " + e);
        }
    }

    private static void saveOrThrow(Level level) throws IOException {
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : level.states.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            CompoundTag block = new CompoundTag();
            block.putIntArray("pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
            block.putString("id", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
                properties.putString(property.getName(), name(state, property));
            }
            block.put("properties", properties);
            BlockEntity blockEntity = level.blockEntities.get(pos);
            if (blockEntity != null) block.put("entity", blockEntity.saveWithFullMetadata(level.registryAccess()));
            blocks.add(block);
        }
        Files.createDirectories(file().getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file()))) {
            write(out, blocks);
        }
    }

    public static void load(Level level) {
        if (!Files.isRegularFile(file())) return;
        ListTag blocks;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file()))) {
            blocks = (ListTag) read(in);
        } catch (IOException | RuntimeException e) {
            System.err.println("[host] the world save could not be read, so the level starts empty: " + e);
            return;
        }
        for (Tag entry : blocks) {
            try {
                CompoundTag block = (CompoundTag) entry;
                int[] p = block.getIntArray("pos");
                BlockPos pos = new BlockPos(p[0], p[1], p[2]);
                Block type = BuiltInRegistries.BLOCK.getValue(Identifier.parse(block.getString("id")));
                if (type == null) continue;
                BlockState state = type.defaultBlockState();
                CompoundTag properties = block.getCompound("properties");
                for (Property<?> property : type.getStateDefinition().getProperties()) {
                    state = withValue(state, property, properties.getString(property.getName()));
                }
                level.states.put(pos, state);
                if (block.contains("entity")) {
                    BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, block.getCompound("entity"), level.registryAccess());
                    if (blockEntity != null) level.addBlockEntity(blockEntity);
                }
                level.blockChanged(pos);
            } catch (RuntimeException e) {
                System.err.println("[host] a saved block could not be loaded: " + e);
            }
        }
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (property.getName(value).equals(name)) return state.setValue(property, value);
        }
        return state;
    }

    /**
     * Each tag is marked by a letter and each length is written as an int, a layout of its own
     * rather than the game's NBT binary format, so only read below can read these files.
     */
    private static void write(DataOutputStream out, Tag tag) throws IOException {
        if (tag instanceof CompoundTag compound) {
            out.writeByte('C');
            out.writeInt(compound.keySet().size());
            for (String key : compound.keySet()) {
                out.writeUTF(key);
                write(out, compound.get(key));
            }
        } else if (tag instanceof ListTag list) {
            out.writeByte('L');
            out.writeInt(list.size());
            for (Tag element : list) write(out, element);
        } else if (tag instanceof StringTag string) {
            byte[] bytes = string.value().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeByte('S');
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (tag instanceof NumericTag numeric) {
            Object v = numeric.value();
            if (v instanceof Byte b) { out.writeByte('b'); out.writeByte(b); }
            else if (v instanceof Short s) { out.writeByte('s'); out.writeShort(s); }
            else if (v instanceof Integer i) { out.writeByte('i'); out.writeInt(i); }
            else if (v instanceof Long l) { out.writeByte('l'); out.writeLong(l); }
            else if (v instanceof Float f) { out.writeByte('f'); out.writeFloat(f); }
            else if (v instanceof Double d) { out.writeByte('d'); out.writeDouble(d); }
            else if (v instanceof int[] ints) {
                out.writeByte('I');
                out.writeInt(ints.length);
                for (int i : ints) out.writeInt(i);
            } else if (v instanceof long[] longs) {
                out.writeByte('J');
                out.writeInt(longs.length);
                for (long l : longs) out.writeLong(l);
            } else if (v instanceof byte[] bytes) {
                out.writeByte('B');
                out.writeInt(bytes.length);
                out.write(bytes);
            } else throw new IOException("no way to save a " + v.getClass());
        } else {
            throw new IOException("no way to save a " + tag.getClass());
        }
    }

    private static Tag read(DataInputStream in) throws IOException {
        int kind = in.readByte();
        switch (kind) {
            case 'C' -> {
                CompoundTag compound = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    compound.put(key, read(in));
                }
                return compound;
            }
            case 'L' -> {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) list.add(read(in));
                return list;
            }
            case 'S' -> {
                return StringTag.valueOf(new String(in.readNBytes(in.readInt()), java.nio.charset.StandardCharsets.UTF_8));
            }
            case 'b' -> { return new NumericTag(in.readByte()); }
            case 's' -> { return new NumericTag(in.readShort()); }
            case 'i' -> { return new NumericTag(in.readInt()); }
            case 'l' -> { return new NumericTag(in.readLong()); }
            case 'f' -> { return new NumericTag(in.readFloat()); }
            case 'd' -> { return new NumericTag(in.readDouble()); }
            case 'I' -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new NumericTag(ints);
            }
            case 'J' -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new NumericTag(longs);
            }
            case 'B' -> { return new NumericTag(in.readNBytes(in.readInt())); }
            default -> throw new IOException("unknown tag kind " + kind);
        }
    }
}
