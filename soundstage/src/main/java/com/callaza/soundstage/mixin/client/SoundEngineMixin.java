package com.callaza.soundstage.mixin.client;

import com.callaza.soundstage.client.audio.DeviceClockSampler;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Samples the audio device clock after each {@code SoundEngine.updateSource}, on the sound executor.
 */
@Mixin(SoundEngine.class)
public class SoundEngineMixin {
    @Shadow
    @Final
    private SoundEngineExecutor executor;
    @Shadow
    private boolean loaded;

    /**
     * At TAIL, one sample is scheduled per updateSource call that completes normally.
     */
    @Inject(method = "updateSource", at = @At("TAIL"))
    private void soundstage$sampleDeviceClock(Camera camera, CallbackInfo ci) {
        // Only while the sound engine is loaded and the camera is ready.
        if (loaded && camera.isInitialized()) {
            // Queued on the sound executor, so sampling runs on that executor after this method
            // returns.
            executor.execute(DeviceClockSampler::sample);
        }
    }
}
