/*
 * Adds a hook at the end of method_4840 in class_1140 that hands DeviceClockSampler.sample to the
 * engine's field_18948 executor instead of running it on the calling thread.
 */
package com.callaza.soundstage.mixin.client;

import com.callaza.soundstage.client.audio.DeviceClockSampler;

import net.minecraft.class_1140;
import net.minecraft.class_4184;
import net.minecraft.class_4238;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1140.class)
public class SoundEngineMixin {
    @Shadow @Final private class_4238 field_18948;

    @Shadow private boolean field_5563;

    /** Samples the audio device's clock on the sound executor once the engine and camera are ready. */
    @Inject(method = "method_4840", at = @At("TAIL"))
    private void soundstage$sampleDeviceClock(class_4184 camera, CallbackInfo ci) {
        // Both the field_5563 flag and camera.method_19332() must be true; otherwise nothing is
        // queued for that call.
        if (this.field_5563 && camera.method_19332()) this.field_18948.execute(DeviceClockSampler::sample);
    }
}
