package dev.calbevel.armalib.platform.impl.mixin;

import dev.calbevel.armalib.platform.impl.LevelRenderHooks;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the camera and matrices of each level render to {@link LevelRenderHooks} before rendering starts.
 */
@Mixin(class_761.class)
public abstract class LevelRendererMixin {

    /**
     * Runs at HEAD, so the hooks get this frame's camera and matrices before any of the level is
     * drawn. The parameters must match the target method's in order, followed by CallbackInfo.
     */
    @Inject(
        method = "method_22710",
        at = @At(value = "HEAD")
    )
    private void armalib$beginLevel(
        class_9779 deltaTracker,
        boolean renderBlockOutline,
        class_4184 camera,
        class_757 gameRenderer,
        class_765 lightTexture,
        Matrix4f modelViewMatrix,
        Matrix4f projectionMatrix,
        CallbackInfo ci
    ) {
        LevelRenderHooks.begin(camera, modelViewMatrix, projectionMatrix);
    }
}
