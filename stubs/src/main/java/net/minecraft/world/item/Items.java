// Stand-in for Minecraft's Items: the vanilla items the host's player can hold, registered under minecraft:.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * AIR is not registered and has no id in this stub, unlike the game, where it is the
     * registered item minecraft:air.
     */
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item SHEARS = register("shears", new ShearsItem(props("shears").stacksTo(1)));
    public static final Item BLACK_WOOL = block(Blocks.BLACK_WOOL, "black_wool");
    public static final Item GRAY_WOOL = block(Blocks.GRAY_WOOL, "gray_wool");
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL, "white_wool");
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS, "oak_planks");
    public static final Item STRIPPED_DARK_OAK_WOOD = block(Blocks.STRIPPED_DARK_OAK_WOOD, "stripped_dark_oak_wood");
    public static final Item STONE = block(Blocks.STONE, "stone");
    public static final Item JUKEBOX = block(Blocks.JUKEBOX, "jukebox");

    private Items() {
    }

    private static Item.Properties props(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    private static Item block(Block block, String name) {
        return register(name, new BlockItem(block, props(name).useBlockDescriptionPrefix()));
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), item);
        return item;
    }
}
