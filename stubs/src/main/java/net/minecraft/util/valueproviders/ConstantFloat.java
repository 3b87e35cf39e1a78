// Stand-in for Minecraft's ConstantFloat: a sampled float that is always the same value.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class ConstantFloat implements SampledFloat {
    private final float value;

    private ConstantFloat(float value) {
        this.value = value;
    }

    public static ConstantFloat of(float value) {
        return new ConstantFloat(value);
    }

    @Override
    public float sample(RandomSource random) {
        return value;
    }
}
