// Stand-in for Minecraft's RegistryAccess: looks registries up by key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };

    /**
     * An unknown key gets a new empty registry here, whereas Minecraft throws.
     */
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<E>> cast = (ResourceKey<? extends Registry<E>>) key;
        return BuiltInRegistries.registry(cast);
    }
}
