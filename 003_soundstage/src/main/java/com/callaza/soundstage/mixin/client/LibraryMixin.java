package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_4225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_4225.class)
public class LibraryMixin {
    /** Lower bound for the size of the streaming channel pool. */
    private static final int MIN_STREAMING_CHANNELS = 32;

    /**
     * Only the first clamp in the method is raised: a result of 8 becomes 32, while larger results
     * pass through.
     */
    @ModifyExpressionValue(
            method = "method_19661",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3532;method_15340(III)I", ordinal = 0)
    )
    private int soundstage$raiseStreamingPoolFloor(int original) {
        return Math.max(original, MIN_STREAMING_CHANNELS);
    }
}
