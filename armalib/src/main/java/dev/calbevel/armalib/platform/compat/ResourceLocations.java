package dev.calbevel.armalib.platform.compat;

import net.minecraft.resources.Identifier;

/**
 * Factories for {@link Identifier}s, named after the Mojmap factory methods
 * and built here through Identifier's own factories.
 */
public final class ResourceLocations {

    private ResourceLocations() {
    }

    /** Mojmap {@code ResourceLocation.fromNamespaceAndPath}. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Each factory is a direct call of Identifier's factory with the same arguments.
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** Mojmap {@code ResourceLocation.parse}. */
    public static Identifier parse(String location) {
        return Identifier.parse(location);
    }

    /** Mojmap {@code ResourceLocation.withDefaultNamespace}. */
    public static Identifier withDefaultNamespace(String path) {
        // The namespace is fixed, so withDefaultNamespace("stone") gives minecraft:stone.
        return Identifier.withDefaultNamespace(path);
    }
}
