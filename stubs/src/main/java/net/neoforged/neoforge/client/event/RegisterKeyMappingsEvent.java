// Stand-in for NeoForge's RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<Object> registered = new ArrayList<>();

    public void register(KeyMapping mapping) {
        // Only recorded; NeoForge adds the mapping to the game's key options.
        registered.add(mapping);
    }

    public void registerCategory(KeyMapping.Category category) {
        registered.add(category);
    }
}
