package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.callaza.soundstage.client.render.SodiumRebuilds;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the {@code RenderSection.isBuilt()} check inside Sodium's
 * {@link RenderSectionManager#scheduleRebuild}, so an unbuilt section with no
 * pending update is treated as built there. Marked {@link Pseudo} with
 * {@code require = 0}, so it is skipped when Sodium or the target is absent.
 */
@Pseudo
@Mixin(value = RenderSectionManager.class, remap = false)
abstract class SodiumRebuildMixin {

    /**
     * The original check runs first, so a section Sodium already counts as built is never reported
     * unbuilt. DROPPED is read on every call, so flipping it takes effect on the next
     * scheduleRebuild. With require = 0, a missing target leaves Sodium's own check untouched.
     */
    @WrapOperation(
            method = "scheduleRebuild",
            at = @At(value = "INVOKE",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/RenderSection;isBuilt()Z"),
            require = 0
    )
    private boolean soundstage$keepRequestAfterFirstSnapshot(RenderSection section, Operation<Boolean> isBuilt) {
        // Sodium's own result for a section that has already been built.
        if (isBuilt.call(section)) return true;
        // While rebuilds are flagged as dropped, keep Sodium's unbuilt result.
        if (SodiumRebuilds.DROPPED) return false;
        // Otherwise report the section as built only when it has no pending update.
        return section.getPendingUpdate() == null;
    }
}
