package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.Services;

import java.util.Objects;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity types.
 *
 * <pre>{@code
 * public static final RegistryEntry<BlockEntityType<GeneratorBlockEntity>> GENERATOR =
 *     BLOCK_ENTITIES.register("generator", () -> BlockEntityTypes.create(
 *         GeneratorBlockEntity::new,
 *         ModBlocks.GENERATOR.get()));
 * }</pre>
 */
public final class BlockEntityTypes {

    private BlockEntityTypes() {}

    /** @throws IllegalArgumentException if {@code blocks} is empty */
    public static <T extends BlockEntity> BlockEntityType<T> create(Factory<? extends T> factory, Block... blocks) {
        // Passes opOnlyData as false, so the data is not limited to operators.
        return create(factory, false, blocks);
    }

    /**
     * @param opOnlyData whether the data of its block entities may be modified and viewed by operators only.
     * @throws IllegalArgumentException if {@code blocks} is empty
     */
    public static <T extends BlockEntity> BlockEntityType<T> create(Factory<? extends T> factory, boolean opOnlyData, Block... blocks) {
        Objects.requireNonNull(factory, "factory");
        // An empty varargs call is rejected here, before the platform is asked, so it fails the
        // same way on every loader.
        if (blocks.length == 0) {
            throw new IllegalArgumentException("a block entity type needs at least one block");
        }
        return Services.PLATFORM.blockEntityType(factory, opOnlyData, blocks);
    }

    /**
     * Takes position and state like a block entity constructor, so a reference such as
     * GeneratorBlockEntity::new fits.
     */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {

        T create(BlockPos pos, BlockState state);
    }
}
