/*
 * Mixin injects a handler at the very start of LevelRenderer.renderLevel, so
 * LevelRenderHooks.begin runs once per level render before any of the method's own body.
 */
package dev.calbevel.armalib.platform.impl.mixin;

import dev.calbevel.armalib.platform.impl.LevelRenderHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.DeltaTracker;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the camera and matrices of each level render to {@link LevelRenderHooks} before rendering starts.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * The handler's parameters must match renderLevel's in order and type, followed by
     * CallbackInfo, or Mixin cannot apply the injection; the injection is not cancellable, so
     * renderLevel always continues afterwards.
     */
    @Inject(
        method = "renderLevel",
        at = @At(value = "HEAD")
    )
    private void armalib$beginLevel(
        DeltaTracker deltaTracker,
        boolean renderBlockOutline,
        Camera camera,
        GameRenderer gameRenderer,
        LightTexture lightTexture,
        Matrix4f modelViewMatrix,
        Matrix4f projectionMatrix,
        CallbackInfo ci
    ) {
        // The matrices are passed as the references renderLevel received; this handler makes no
        // copy.
        LevelRenderHooks.begin(camera, modelViewMatrix, projectionMatrix);
    }
}
