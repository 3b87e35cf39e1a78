/*
 * Wraps method_11117 so the client respawn event receives both player objects. The player field is
 * captured at the handler's head and read again at its return, with a mixin-only field carrying
 * the first across the call.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

import net.minecraft.class_2724;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires the client respawn event: captures the player before the respawn packet is handled and
 * passes it together with the new player once handling returns.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {
    @Unique
    private class_746 armalib$playerBeforeRespawn;

    /**
     * Captures only when method_18854() is true. Otherwise the field keeps its earlier value,
     * which is null after any completed return hook.
     */
    @Inject(method = "method_11117", at = @At("HEAD"))
    private void armalib$beforeRespawn(final class_2724 packet, final CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            armalib$playerBeforeRespawn = client.field_1724;
        }
    }

    @Inject(method = "method_11117", at = @At("RETURN"))
    private void armalib$afterRespawn(final class_2724 packet, final CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // The return hook applies the same check, so no event fires when it is false.
        if (!client.method_18854()) {
            return;
        }
        class_746 before = armalib$playerBeforeRespawn;
        // Clearing before firing keeps one respawn's player from being passed to a later one. If
        // nothing was captured, the event receives null as the earlier player.
        armalib$playerBeforeRespawn = null;
        ClientPlayerEvents.fireRespawn(before, client.field_1724);
    }
}
