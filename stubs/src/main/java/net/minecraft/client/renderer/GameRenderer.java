// Stand-in for Minecraft's GameRenderer: the main camera and the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget(width, height, true);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
