// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling overlay (a block's breaking progress) is used.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    /** Breaking progress 0..9 and the pose the cracks are drawn at. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
