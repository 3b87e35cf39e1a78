// Stand-in for Minecraft's SoundEvents: the vanilla sound events the mods name.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");
    public static final SoundEvent SHEEP_SHEAR = register("entity.sheep.shear");
    public static final SoundEvent WOOL_PLACE = register("block.wool.place");
    public static final SoundEvent WOOD_PLACE = register("block.wood.place");
    public static final SoundEvent METAL_PLACE = register("block.metal.place");
    public static final SoundEvent STONE_PLACE = register("block.stone.place");

    private SoundEvents() {
    }

    /**
     * Nothing is registered here, unlike Minecraft, which adds each event to the sound registry.
     */
    private static SoundEvent register(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
