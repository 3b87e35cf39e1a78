// Stand-in for Minecraft's BakedQuad: four corners in block space with their texture coordinates, facing one side.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, float[] us, float[] vs, Direction direction) {
    public Vector3fc position(int corner) {
        return positions[corner];
    }

    public float u(int corner) {
        return us[corner];
    }

    public float v(int corner) {
        return vs[corner];
    }
}
