package dev.calbevel.armalib.platform.compat;

import net.minecraft.class_2960;

/**
 * Factories for {@link class_2960}s, named after the Mojmap factory methods
 * and built here through the constructors.
 */
public final class ResourceLocations {

    private ResourceLocations() {
    }

    /** Mojmap {@code ResourceLocation.fromNamespaceAndPath}. */
    public static class_2960 fromNamespaceAndPath(String namespace, String path) {
        // Each factory is a direct constructor call with the same arguments.
        return new class_2960(namespace, path);
    }

    /** Mojmap {@code ResourceLocation.parse}. */
    public static class_2960 parse(String location) {
        return new class_2960(location);
    }

    /** Mojmap {@code ResourceLocation.withDefaultNamespace}. */
    public static class_2960 withDefaultNamespace(String path) {
        // The namespace is fixed, so withDefaultNamespace("stone") gives minecraft:stone.
        return new class_2960("minecraft", path);
    }
}
