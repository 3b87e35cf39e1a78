package com.callaza.soundstage.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

/**
 * Pose helpers for the renderer, kept in one place so the calls into
 * {@link com.mojang.blaze3d.vertex.PoseStack.Pose} live here.
 */
public final class Poses {
    private Poses() {}

    /** Transforms a unit normal by the pose's matrix and normalises it, as a vertex consumer expects. */
    public static Vector3f transformNormal(PoseStack.Pose pose, float x, float y, float z, Vector3f dest) {
        // The transformed vector is normalised again because the matrix may scale it. The result
        // is written into dest and returned.
        return pose.normal().transform(x, y, z, dest).normalize();
    }
}
