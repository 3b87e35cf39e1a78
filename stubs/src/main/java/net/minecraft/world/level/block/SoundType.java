// Stand-in for Minecraft's SoundType: the sounds of a block material.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Place sound only; the game's adds volume, pitch and other sounds.
 */
public record SoundType(SoundEvent placeSound) {
    public static final SoundType WOOD = new SoundType(SoundEvents.WOOD_PLACE);
    public static final SoundType METAL = new SoundType(SoundEvents.METAL_PLACE);
    public static final SoundType STONE = new SoundType(SoundEvents.STONE_PLACE);
    public static final SoundType WOOL = new SoundType(SoundEvents.WOOL_PLACE);

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
