package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.impl.fabric.NetworkThreadPayloads;

import net.minecraft.class_2817;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes serverbound custom payloads with a NETWORK handler through {@link NetworkThreadPayloads}
 * at the head of custom payload handling; claimed payloads skip the normal dispatch.
 */
@Mixin(value = class_3244.class, priority = 500)
public abstract class ServerCustomPayloadMixin {
    /**
     * Priority 500 is below the Mixin default of 1000.
     */
    @Inject(method = "method_52392", at = @At("HEAD"), cancellable = true)
    private void armalib$networkThread(final class_2817 packet, final CallbackInfo ci) {
        // Without the cancel, a claimed serverbound payload could also reach
        // Network.dispatchToServer through the global receiver registered in FabricPlatform.
        if (NetworkThreadPayloads.toServer(packet.comp_1647(), ((class_3244) (Object) this).field_14140)) {
            ci.cancel();
        }
    }
}
