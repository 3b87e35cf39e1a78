// Stand-in for Minecraft's BindGroupLayouts: the uniform and sampler groups pipelines bind.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = BindGroupLayout.of("Globals");
    public static final BindGroupLayout PROJECTION = BindGroupLayout.of("Projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.of("DynamicTransforms");
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.of("Sampler0");
    public static final BindGroupLayout SAMPLER1 = BindGroupLayout.of("Sampler1");
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = BindGroupLayout.of("Sampler0", "Sampler2");
    public static final BindGroupLayout IN_SAMPLER = BindGroupLayout.of("InSampler");

    private BindGroupLayouts() {
    }
}
