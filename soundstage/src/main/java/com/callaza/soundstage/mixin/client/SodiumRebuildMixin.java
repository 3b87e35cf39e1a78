/*
 * Wraps the isBuilt check inside Sodium's RenderSectionManager.scheduleRebuild so that an unbuilt
 * section with a pending update of 0 is answered as built, and SodiumRebuilds.DROPPED switches
 * that back to the plain answer. With @Pseudo and require = 0, the mixin can apply even when
 * Sodium or the target call is absent.
 */
package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.callaza.soundstage.client.render.SodiumRebuilds;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(value = RenderSectionManager.class, remap = false)
abstract class SodiumRebuildMixin {
    // Treats an unbuilt section as built when it has no pending update, unless rebuilds are dropped.
    @WrapOperation(method = "scheduleRebuild", require = 0, at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;isBuilt()Z"))
    private boolean soundstage$keepRequestAfterFirstSnapshot(RenderSection section, Operation<Boolean> isBuilt) {
        // A section that really is built passes through unchanged; only a false answer is
        // reconsidered.
        if (isBuilt.call(section)) {
            return true;
        }
        if (SodiumRebuilds.DROPPED) {
            return false;
        }
        // Only a pending-update value of exactly 0 flips the answer to built; any other value
        // keeps the section unbuilt.
        return section.getPendingUpdate() == 0;
    }
}
