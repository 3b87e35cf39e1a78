package com.callaza.soundstage.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.callaza.soundstage.block.MusicSource;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2374;
import net.minecraft.class_2680;
import net.minecraft.class_7298;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Changes how allays decide whether a music source is close enough and of a type that makes them
 * dance.
 */
@Mixin(class_7298.class)
public abstract class AllayMixin {

    /**
     * Widens the distance check by passing vanilla's radius through MusicSource.danceRadius; the
     * source and position go to the original call unchanged.
     */
    @WrapOperation(
            method = "method_44361",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2338;method_19769(Lnet/minecraft/class_2374;D)Z")
    )
    private boolean soundstage$danceRange(class_2338 source, class_2374 position, double radius, Operation<Boolean> original) {
        class_7298 self = (class_7298) (Object) this;
        return original.call(source, position, MusicSource.danceRadius(self.method_73183(), source, radius));
    }

    /**
     * Vanilla's block test runs first, and any music source state also passes, so vanilla sources
     * keep working.
     */
    @WrapOperation(
            method = "method_44361",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2680;method_27852(Lnet/minecraft/class_2248;)Z")
    )
    private boolean soundstage$danceSource(class_2680 state, class_2248 block, Operation<Boolean> original) {
        return original.call(state, block) || MusicSource.isMusicSource(state);
    }
}
