package dev.calbevel.armalib.platform.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntityType;

/// The set of block-entity types registered as operator-only.
public final class OpOnlyBlockEntityTypes {
    /**
     * Backed by a concurrent map, so adds and lookups may run on different threads. Adding a type
     * twice keeps one entry.
     */
    private static final Set<BlockEntityType<?>> TYPES =
            java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

    private OpOnlyBlockEntityTypes() {
    }

    public static void add(BlockEntityType<?> type) {
        TYPES.add(type);
    }

    /// Whether [type] was registered as operator-only.
    public static boolean contains(BlockEntityType<?> type) {
        return TYPES.contains(type);
    }
}
