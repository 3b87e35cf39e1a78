package dev.calbevel.armalib.platform.compat;

import net.minecraft.resources.Identifier;

/**
 * Factories for {@link Identifier}s, named after the Mojmap factory methods
 * and built here through the constructors.
 */
public final class ResourceLocations {

    private ResourceLocations() {
    }

    /** Mojmap {@code ResourceLocation.fromNamespaceAndPath}. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Each factory is a direct constructor call with the same arguments.
        return new Identifier(namespace, path);
    }

    /** Mojmap {@code ResourceLocation.parse}. */
    public static Identifier parse(String location) {
        return new Identifier(location);
    }

    /** Mojmap {@code ResourceLocation.withDefaultNamespace}. */
    public static Identifier withDefaultNamespace(String path) {
        // The namespace is fixed, so withDefaultNamespace("stone") gives minecraft:stone.
        return new Identifier("minecraft", path);
    }
}
