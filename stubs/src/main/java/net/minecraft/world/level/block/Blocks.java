// Stand-in for Minecraft's Blocks: the vanilla blocks the code names, registered under minecraft:.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", SoundType.STONE);
    public static final Block STONE = register("stone", SoundType.STONE);
    public static final Block BLACK_WOOL = register("black_wool", SoundType.WOOL);
    public static final Block GRAY_WOOL = register("gray_wool", SoundType.WOOL);
    public static final Block WHITE_WOOL = register("white_wool", SoundType.WOOL);
    public static final Block OAK_PLANKS = register("oak_planks", SoundType.WOOD);
    public static final Block STRIPPED_DARK_OAK_WOOD = register("stripped_dark_oak_wood", SoundType.WOOD);
    public static final Block JUKEBOX = register("jukebox", SoundType.WOOD);
    public static final ColorSet WOOL = new ColorSet(WHITE_WOOL, GRAY_WOOL, BLACK_WOOL);

    /** A block family in colours. */
    public record ColorSet(Block white, Block gray, Block black) {
    }

    private Blocks() {
    }

    /**
     * Each is a plain Block with only an id and a sound, so none has the game's states or
     * behaviour, such as those of air or the jukebox.
     */
    private static Block register(String name, SoundType sound) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        Block block = new Block(BlockBehaviour.Properties.of().setId(key).sound(sound));
        BuiltInRegistries.BLOCK.register(key, block);
        return block;
    }
}
