// Stand-in for Minecraft's BlockTags: the vanilla block tags the code names (data under data/minecraft/tags/block).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> WOOL = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("wool"));

    private BlockTags() {
    }
}
