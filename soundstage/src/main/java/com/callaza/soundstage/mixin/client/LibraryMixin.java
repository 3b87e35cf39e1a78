/*
 * Lifts the value of the first Mth.clamp call in Library.init to at least MIN_STREAMING_CHANNELS
 * before init goes on using it.
 */
package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import com.mojang.blaze3d.audio.Library;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Library.class)
public class LibraryMixin {
    /** Lower bound for the size of the streaming channel pool. */
    private static final int MIN_STREAMING_CHANNELS = 32;

    /**
     * Ordinal 0 targets only the first clamp call in init; any later clamp results pass through
     * unchanged.
     */
    @ModifyExpressionValue(
            method = "init",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(III)I", ordinal = 0)
    )
    private int soundstage$raiseStreamingPoolFloor(int original) {
        // A clamped 8 becomes 32, while 64 stays 64.
        return Math.max(original, MIN_STREAMING_CHANNELS);
    }
}
