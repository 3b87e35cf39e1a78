package dev.calbevel.armalib.platform.client.event;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/** The per-frame state a level render hook receives: the matrices and camera the world is drawn with. */
public record LevelRenderContext(Matrix4f modelView, Matrix4f projection, Camera camera) {
}
