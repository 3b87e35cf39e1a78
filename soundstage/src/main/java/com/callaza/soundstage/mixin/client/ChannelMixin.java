package com.callaza.soundstage.mixin.client;

import com.mojang.blaze3d.audio.Channel;
import com.callaza.soundstage.client.audio.JitterAudioStream;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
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

/**
 * Feeds {@link JitterAudioStream} with the state of the streaming source it plays on:
 * <ul>
 *   <li>{@code play} lets the stream start its source aligned with its group;</li>
 *   <li>{@code removeProcessedBuffers} reports how many buffers OpenAL just unqueued;</li>
 *   <li>{@code updateStream} releases a held group when due, reports the queued buffer count and,
 *       while the source is playing, the render clock and sample offset.</li>
 * </ul>
 *
 * <p>The mixin is inert for plain {@link AudioStream}s.
 */
@Mixin(Channel.class)
public class ChannelMixin {
    @Shadow
    @Final
    private int source;
    @Shadow
    private AudioStream stream;

    // Reused two-element receiver for the 64-bit source readbacks (position, latency or clock).
    private final long[] soundstage$sampleClock = new long[2];

    /**
     * Starts a jitter stream's source aligned to its group, or at the group's start; any other source
     * is played normally.
     */
    @Redirect(method = "play", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/AL10;alSourcePlay(I)V"))
    private void soundstage$alignJoiningSource(int source) {
        // Fallback order matters: an aligned join is tried first, then a start at the group's
        // start, and only if both decline does the source play unaligned.
        if (stream instanceof JitterAudioStream jitter) {
            // Resolves the device-clock probe before the first aligned start.
            JitterAudioStream.probeDeviceClockSupport();
            if (jitter.playAlignedToGroup(source)) {
                return;
            }
            if (jitter.playAtGroupStart(source)) {
                return;
            }
        }
        AL10.alSourcePlay(source);
    }

    @Inject(method = "removeProcessedBuffers", at = @At("TAIL"))
    private void soundstage$trackUnqueuedBuffers(CallbackInfoReturnable<Integer> cir) {
        if (stream instanceof JitterAudioStream jitter) {
            // Zero-count calls are not forwarded, so the stream only hears about real unqueues.
            int removed = cir.getReturnValueI();
            if (removed > 0) {
                jitter.onBuffersUnqueued(removed);
            }
        }
    }

    @Inject(method = "updateStream", at = @At("TAIL"))
    private void soundstage$readRenderClock(CallbackInfo ci) {
        if (stream instanceof JitterAudioStream jitter) {
            jitter.releaseHeldGroupIfDue();
            // Runs at TAIL, so the queued count is read after this update has refilled the source.
            jitter.onBuffersQueued(AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));

            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                // Only a playing source reports a meaningful position.
                return;
            }

            // Preferred path reads offset and device clock in one call; otherwise the latency
            // extension is used, and the coarse integer offset is the last resort.
            if (JitterAudioStream.probeClockReadSupport()) {
                // 4610 = AL_SAMPLE_OFFSET_CLOCK_SOFT: sample offset and device clock.
                SOFTSourceLatency.alGetSourcei64vSOFT(source, 4610, soundstage$sampleClock);
                jitter.onDeviceClockMeasure(soundstage$sampleClock[0], soundstage$sampleClock[1]);
            } else {
                // With no current context the device handle passed on is 0.
                long context = ALC10.alcGetCurrentContext();
                long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
                if (JitterAudioStream.probeSourceLatencySupport()) {
                    SOFTSourceLatency.alGetSourcei64vSOFT(source, SOFTSourceLatency.AL_SAMPLE_OFFSET_LATENCY_SOFT, soundstage$sampleClock);
                    // The offset is 32.32 fixed point in samples.
                    double bufferPosition = soundstage$sampleClock[0] / 4_294_967_296.0;
                    // The second element is the output latency in nanoseconds.
                    long latencyNanos = soundstage$sampleClock[1];
                    jitter.onRenderClock(bufferPosition, latencyNanos, System.nanoTime(), device);
                } else {
                    // Without the latency extension only the coarse sample offset is available.
                    jitter.onRenderClock(AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET), 0, System.nanoTime(), device);
                }
            }
            // Taken on every playing update, whichever clock path ran above.
            jitter.onRenderMeasure(AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET), System.nanoTime());
        }
    }
}
