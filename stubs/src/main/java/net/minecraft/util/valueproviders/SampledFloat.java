// Stand-in for Minecraft's SampledFloat: a float drawn anew each time it is asked for.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
