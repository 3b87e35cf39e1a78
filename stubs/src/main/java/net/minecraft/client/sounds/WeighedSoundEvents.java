// Stand-in for Minecraft's WeighedSoundEvents: the entries of one sound event, picked by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();

    /**
     * Location and subtitle are dropped here, whereas Minecraft keeps the subtitle for
     * getSubtitle.
     */
    public WeighedSoundEvents(Identifier location, String subtitle) {
    }

    public void addSound(Sound sound) {
        list.add(sound);
    }

    public Sound getSound(RandomSource random) {
        int total = 0;
        for (Sound sound : list) total += sound.getWeight();
        if (total <= 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Sound sound : list) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return SoundManager.EMPTY_SOUND;
    }
}
