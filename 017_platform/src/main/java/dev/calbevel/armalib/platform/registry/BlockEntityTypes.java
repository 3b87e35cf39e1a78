package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.Services;

import java.util.Objects;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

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
    public static <T extends class_2586> class_2591<T> create(Factory<? extends T> factory, class_2248... blocks) {
        // Passes opOnlyData as false, so the data is not limited to operators.
        return create(factory, false, blocks);
    }

    /**
     * @param opOnlyData whether the data of its block entities may be modified and viewed by operators only.
     * @throws IllegalArgumentException if {@code blocks} is empty
     */
    public static <T extends class_2586> class_2591<T> create(Factory<? extends T> factory, boolean opOnlyData, class_2248... blocks) {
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
    public interface Factory<T extends class_2586> {

        T create(class_2338 pos, class_2680 state);
    }
}
