/*
 * Injects at the tail of method_3192 on class_757 to invoke every ClientFrameEvents.END listener
 * once the method completes.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;

import net.minecraft.class_310;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires {@code ClientFrameEvents.END} at the end of each rendered frame. */
@Mixin(class_757.class)
public abstract class GameRendererMixin {
    @Inject(
        method = "method_3192(Lnet/minecraft/class_9779;Z)V",
        at = @At("TAIL")
    )
    private void armalib$frameEnd(final CallbackInfo ci) {
        // Each listener receives the client instance from class_310.method_1551().
        ClientFrameEvents.END.invoke(listener -> listener.on(class_310.method_1551()));
    }
}
