// Stand-in for NeoForge's RegisterSpecialModelRendererEvent.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> renderers = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec) {
        if (renderers.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Duplicate special model renderer " + id);
    }

    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> renderers() {
        return renderers;
    }
}
