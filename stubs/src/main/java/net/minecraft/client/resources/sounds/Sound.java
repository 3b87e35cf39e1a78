// Stand-in for Minecraft's Sound: one entry of a sound event, the file it plays and how.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
    private final Identifier location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final int attenuationDistance;

    public Sound(Identifier location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
            boolean preload, int attenuationDistance) {
        // The type, stream and preload arguments are dropped here, while Minecraft's Sound keeps
        // them for getType, shouldStream and shouldPreload.
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.attenuationDistance = attenuationDistance;
    }

    /** The sound file this entry plays: {@code namespace:sounds/path.ogg}. */
    public Identifier getPath() {
        return location.withPrefix("sounds/").withSuffix(".ogg");
    }

    public SampledFloat getVolume() {
        return volume;
    }

    public SampledFloat getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
