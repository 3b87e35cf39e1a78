package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.impl.fabric.NetworkThreadPayloads;

import net.minecraft.class_2658;
import net.minecraft.class_634;
import net.minecraft.class_8673;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes clientbound custom payloads with a NETWORK handler through {@link NetworkThreadPayloads}
 * at the head of custom payload handling; claimed payloads skip the normal dispatch.
 */
@Mixin(value = class_8673.class, priority = 500)
public abstract class ClientCustomPayloadMixin {
    /**
     * Priority 500 is below the Mixin default of 1000.
     */
    @Inject(method = "method_52780(Lnet/minecraft/class_2658;)V", at = @At("HEAD"), cancellable = true)
    private void armalib$networkThread(final class_2658 packet, final CallbackInfo ci) {
        // only the play listener routes these payloads
        if ((Object) this instanceof class_634 && NetworkThreadPayloads.toClient(packet.comp_1646())) {
            // Cancelling at HEAD returns from method_52780 before the rest of it runs, so the
            // payload is not dispatched twice.
            ci.cancel();
        }
    }
}
