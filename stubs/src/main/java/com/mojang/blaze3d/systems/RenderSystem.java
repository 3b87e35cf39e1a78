// Stand-in for RenderSystem: hands out the host's GPU device stand-in.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return DEVICE.compiled(pipeline);
    }

    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static volatile GpuBufferSlice shaderLights;

    /** The device, or null before there is one; the host's device always exists. */
    public static GpuDevice tryGetDevice() {
        return DEVICE;
    }

    /** The host does not police which thread renders. */
    public static void assertOnRenderThread() {
    }

    /** Whether this is the client's thread; true when there is no client. */
    public static boolean isOnRenderThread() {
        Minecraft client = Minecraft.getInstance();
        return client == null || client.isSameThread();
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    /** The lights uniform the level is drawn with, or null while none is set. */
    public static GpuBufferSlice getShaderLights() {
        return shaderLights;
    }

    public static void setShaderLights(GpuBufferSlice lights) {
        shaderLights = lights;
    }

    /** Binds the lights, when set, to a pass; the host has no other frame-wide uniforms. */
    public static void bindDefaultUniforms(RenderPass pass) {
        GpuBufferSlice lights = shaderLights;
        if (lights != null) pass.setUniform("Lighting", lights);
    }
}
