// Stand-in for Minecraft's RenderPipelines: the vanilla pipelines and the snippets pipelines start from.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

/**
 * This stub holds only a handful of the pipelines that the game's RenderPipelines defines, so code
 * that reads any other vanilla pipeline finds no such field here.
 */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .buildSnippet();
    public static final RenderPipeline.Snippet MATRICES_FOG_LIGHT_DIR_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withShaderDefine("LIGHT_DIRECTIONS")
            .buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_FOG_LIGHT_DIR_SNIPPET)
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .buildSnippet();

    public static final RenderPipeline ENTITY_SOLID = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_solid"))
            .build();
    public static final RenderPipeline ENTITY_CUTOUT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .build();
    public static final OitPipelineSet OIT_ENTITY = OitPipelineSet.builder("entity",
            RenderPipeline.builder(ENTITY_SNIPPET).withShaderDefine("ALPHA_CUTOUT", 0.1F).withShaderDefine("OIT"))
            .build();
    public static final RenderPipeline CUTOUT_MOVING_BLOCK = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/cutout_moving_block"))
            .withVertexShader("core/block")
            .withFragmentShader("core/block")
            .withShaderDefine("ALPHA_CUTOUT", 0.5F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexBinding(0, DefaultVertexFormat.BLOCK)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();
    public static final RenderPipeline BEACON_BEAM_OPAQUE = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/beacon_beam_opaque"))
            .withVertexShader("core/beacon_beam")
            .withFragmentShader("core/beacon_beam")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.BLOCK)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();
    public static final RenderPipeline TEXT = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/text"))
            .withVertexShader("core/text")
            .withFragmentShader("core/text")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();
    public static final RenderPipeline TEXT_BACKGROUND = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/text_background"))
            .withVertexShader("core/text_background")
            .withFragmentShader("core/text_background")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_LIGHTMAP)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    private RenderPipelines() {
    }
}
