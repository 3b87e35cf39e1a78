// Stand-in for Minecraft's CameraRenderState: the camera as extracted for one frame.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public boolean initialized;
}
