// Stand-in for NeoForge's VanillaClientListeners: ids of vanilla's reload listeners.
package net.neoforged.neoforge.client.resources;

import net.minecraft.resources.Identifier;

public final class VanillaClientListeners {
    public static final Identifier SHADERS = Identifier.withDefaultNamespace("shaders");

    private VanillaClientListeners() {
    }
}
