/*
 * Hooks class_4224 so that sources whose stream is a JitterAudioStream start and report playback
 * through that stream. The redirect replaces a plain alSourcePlay with group-aligned starts. The
 * unqueue hook passes on how many buffers were removed. The TAIL hook on method_19658 feeds queue
 * depth, clock readings and sample offsets back to the same JitterAudioStream. Sources with any
 * other stream keep unchanged behaviour, since each hook returns or falls through when the
 * instanceof check fails.
 */
package com.callaza.soundstage.mixin.client;

import com.callaza.soundstage.client.audio.JitterAudioStream;

import net.minecraft.class_4224;
import net.minecraft.class_4234;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTSourceLatency;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4224.class)
public class ChannelMixin {

    @Shadow @Final
    private int field_18893;

    @Shadow private class_4234 field_18896;

    /**
     * Two-slot output array reused for every 64-bit OpenAL query on this source; each call
     * overwrites both slots before they are handed on, so it carries no state from one tick to the
     * next.
     */
    private final long[] soundstage$sampleClock = new long[2];

    @Redirect(method = "method_19650", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/AL10;alSourcePlay(I)V"))
    private void soundstage$alignJoiningSource(int source) {
        if (this.field_18896 instanceof JitterAudioStream jitter) {
            JitterAudioStream.probeDeviceClockSupport();
            if (jitter.playAlignedToGroup(source)) return;
            if (jitter.playAtGroupStart(source)) return;
        }
        AL10.alSourcePlay(source);
    }

    /** Reports the number of buffers vanilla removed from the source to the jitter stream. */
    @Inject(method = "method_19660", at = @At("TAIL"))
    private void soundstage$trackUnqueuedBuffers(CallbackInfoReturnable<Integer> cir) {
        if (this.field_18896 instanceof JitterAudioStream jitter) {
            int removed = cir.getReturnValueI();
            if (removed > 0) {
                jitter.onBuffersUnqueued(removed);
            }
        }
    }

    /** Reads the source's playback clock after vanilla's refill and not before it. */
    @Inject(method = "method_19658", at = @At("TAIL"))
    private void soundstage$readRenderClock(CallbackInfo ci) {
        if (!(this.field_18896 instanceof JitterAudioStream jitter)) return;
        jitter.releaseHeldGroupIfDue();
        // Report how many buffers are queued on the source (AL_BUFFERS_QUEUED).
        jitter.onBuffersQueued(AL10.alGetSourcei(this.field_18893, 4117));
        // Clock read only while the source is playing (AL_SOURCE_STATE == AL_PLAYING).
        if (AL10.alGetSourcei(this.field_18893, 4112) != 4114) return;
        // Chooses one of three readings in order of preference: the device-clock pair, then the
        // 64-bit 4608 query paired with System.nanoTime, then the plain 4133 integer with a zero
        // second argument.
        if (JitterAudioStream.probeClockReadSupport()) {
            // Sample offset paired with the device clock (AL_SAMPLE_OFFSET_CLOCK_SOFT).
            SOFTSourceLatency.alGetSourcei64vSOFT(this.field_18893, 4610, this.soundstage$sampleClock);
            jitter.onDeviceClockMeasure(this.soundstage$sampleClock[0], this.soundstage$sampleClock[1]);
        } else {
            long context = ALC10.alcGetCurrentContext();
            // With no current context the device handle is passed as 0 rather than queried.
            long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
            if (JitterAudioStream.probeSourceLatencySupport()) {
                SOFTSourceLatency.alGetSourcei64vSOFT(this.field_18893, 4608, this.soundstage$sampleClock);
                jitter.onRenderClock(soundstage$sampleClock[0] / 4294967296.0, soundstage$sampleClock[1], System.nanoTime(), device);
            } else {
                jitter.onRenderClock(AL10.alGetSourcei(this.field_18893, 4133), 0L, System.nanoTime(), device);
            }
        }
        // Runs after whichever branch above was taken, so every tick that finds the source playing
        // also reports the 4133 value with a fresh timestamp.
        jitter.onRenderMeasure(AL10.alGetSourcei(this.field_18893, 4133), System.nanoTime());
    }
}
