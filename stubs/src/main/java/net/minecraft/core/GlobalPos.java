// Stand-in for Minecraft's GlobalPos: a dimension and a position.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    private static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));

    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(p -> p.dimension().identifier()),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(instance, (dimension, pos) -> new GlobalPos(ResourceKey.create(DIMENSION, dimension), pos)));

    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> new FriendlyByteBuf(buf).writeUtf(value.dimension().identifier().toString()).writeBlockPos(value.pos()),
            buf -> {
                FriendlyByteBuf in = new FriendlyByteBuf(buf);
                return new GlobalPos(ResourceKey.create(DIMENSION, Identifier.parse(in.readUtf())), in.readBlockPos());
            });

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
