// Stand-in for Minecraft's SoundEvent: the id a sound is played by.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
