// Stand-in for Minecraft's Camera: where the level is seen from, and which way it looks.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float yRot;
    private float xRot;

    public Camera() {
        setRotation(0.0F, 0.0F);
    }

    /** Host side: puts the camera at {@code position}. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /**
     * Host side: turns the camera to a yaw and pitch in degrees, as an entity's are: yaw 0 looks south (+z), yaw 90
     * west (-x); positive pitch looks down.
     */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
        rotation.transform(0.0F, 0.0F, -1.0F, look);
        rotation.transform(0.0F, 1.0F, 0.0F, up);
        rotation.transform(-1.0F, 0.0F, 0.0F, left);
    }

    /** Whether the game has set the camera up; the stand-in's is ready from the start. */
    public boolean isInitialized() {
        return true;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public Vector3fc getLookVector() {
        return look;
    }

    public Vector3fc getUpVector() {
        return up;
    }

    public Vector3fc getLeftVector() {
        return left;
    }
}
