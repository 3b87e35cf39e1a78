/*
 * Injects at method_22710's return points on class_761 and fires the AFTER_LEVEL level render
 * event through LevelRenderHooks.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;
import dev.calbevel.armalib.platform.impl.LevelRenderHooks;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires {@link LevelRenderEvents#AFTER_LEVEL} when the level render returns. */
@Mixin(class_761.class)
public abstract class LevelRendererEndMixin {
    /**
     * RETURN matches each return in the method, so the event fires on every normal exit but not
     * when an exception escapes.
     */
    @Inject(method = "method_22710", at = @At("RETURN"))
    private void armalib$afterLevel(final CallbackInfo ci) {
        LevelRenderHooks.fire(LevelRenderEvents.AFTER_LEVEL);
    }
}
