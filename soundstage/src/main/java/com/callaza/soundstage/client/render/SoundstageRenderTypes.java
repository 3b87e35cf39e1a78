/*
 * Builds Soundstage's custom render pipelines and hands out render types for glass, additive eyes,
 * a screen overlay, video and a spider shader, each cached per texture Identifier by a memoized
 * function. The factory functions run lazily on first lookup, so they can read pipeline fields
 * declared further down the class. A static initializer registers the glass and eyes pipelines
 * with IrisCompat. submitOrder ranks render types by comparing pipeline identity. Two volatile
 * flags record shader compilation; outside callers set them through videoMipCompiled and
 * spiderCompiled, and the matching ready methods read them.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Custom render pipelines and memoized render types used by Soundstage.
 */
public final class SoundstageRenderTypes {
    /**
     * Throwing here, and not just keeping the constructor private, means even a reflective call
     * cannot create an instance.
     */
    private SoundstageRenderTypes() {
        throw new AssertionError("state holder only");
    }

    /**
     * Util.memoize runs createGlass only on the first call for each texture and returns the cached
     * RenderType after that, so equal Identifiers share one instance.
     */
    private static final Function<Identifier, RenderType> GLASS = Util.memoize(SoundstageRenderTypes::createGlass);

    /**
     * Returns the cached glass type for the texture, creating it on first use.
     */
    public static RenderType glass(final Identifier texture) {
        return GLASS.apply(texture);
    }

    private static RenderType createGlass(final Identifier texture) {
        // GLASS_PIPELINE is declared below this method, but it is already assigned by the time any
        // caller reaches it through the memoized function.
        final RenderPipeline pipeline = GLASS_PIPELINE;
        // Glass takes the lightmap and overlay, shows block-breaking crumbling and entity
        // outlines, sorts its geometry on upload because it is translucent, and uses the vanilla
        // entity OIT pipelines.
        return RenderType.create(
                "soundstage_glass",
                RenderSetup.builder(pipeline)
                        .withTexture("Sampler0", texture)
                        .useLightmap()
                        .useOverlay()
                        .affectsCrumbling()
                        .sortOnUpload()
                        .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY)
                        .createRenderSetup()
        );
    }

    /**
     * Entity pipeline with an alpha cutoff of 0.1, translucent blending, no culling and no depth writes.
     */
    private static final RenderPipeline GLASS_PIPELINE = RenderPipeline
            .builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("soundstage", "pipeline/glass"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withShaderDefine("PER_FACE_LIGHTING")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * Additive blending with the depth test on and depth writes off, so eye quads brighten what is
     * behind them and never hide later geometry.
     */
    private static final RenderPipeline ADDITIVE_EYES_PIPELINE = additiveEyesPipeline("pipeline/additive_eyes");

    /**
     * The path becomes the pipeline's location in the soundstage namespace; the shaders are the
     * vanilla entity ones with the emissive, no-overlay and no-cardinal-lighting defines.
     */
    private static RenderPipeline additiveEyesPipeline(final String path) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("soundstage", path))
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
    }

    /**
     * Repeats the eyes shader setup without a blend or depth state and adds the OIT_ADDITIVE
     * define; any change to the defines or bindings in additiveEyesPipeline should be made here
     * too so both paths shade alike.
     */
    private static final OitPipelineSet ADDITIVE_EYES_OIT = OitPipelineSet
            .builder(
                    "soundstage_additive_eyes",
                    RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withVertexShader("core/entity")
                            .withFragmentShader("core/entity")
                            .withShaderDefine("EMISSIVE")
                            .withShaderDefine("NO_OVERLAY")
                            .withShaderDefine("NO_CARDINAL_LIGHTING")
                            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                            .withPrimitiveTopology(PrimitiveTopology.QUADS)
                            .withShaderDefine("OIT_ADDITIVE")
            )
            .build();

    /**
     * The eyes type binds only the texture, with no lightmap, which keeps them emissive; it is
     * sorted on upload and has its own OIT set.
     */
    private static final Function<Identifier, RenderType> ADDITIVE_EYES = Util.memoize(texture -> RenderType.create(
            "soundstage_eyes",
            RenderSetup.builder(ADDITIVE_EYES_PIPELINE)
                    .withTexture("Sampler0", texture)
                    .sortOnUpload()
                    .setOitPipelines(ADDITIVE_EYES_OIT)
                    .createRenderSetup()
    ));

    static {
        // Shader packs draw the custom pipelines the way they draw translucent entities.
        IrisCompat.drawLike(RenderPipelines.ENTITY_TRANSLUCENT, GLASS_PIPELINE);
        // Java runs static initializers in textual order, so this block has to stay below both
        // pipeline fields; placed above them it would pass null.
        IrisCompat.drawLike(RenderPipelines.ENTITY_TRANSLUCENT, ADDITIVE_EYES_PIPELINE);
    }

    /**
     * Textured screen overlay: depth-tested without depth writes, with a depth bias.
     */
    public static final RenderPipeline OVERLAY_PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(Identifier.fromNamespaceAndPath("soundstage", "pipeline/screen_overlay"))
            .withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 1.0F, 4.0F))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /**
     * The overlay type binds only the texture: no lightmap, overlay or sorting.
     */
    private static final Function<Identifier, RenderType> OVERLAY = Util.memoize(
            texture -> RenderType.create(
                    "soundstage_screen_overlay",
                    RenderSetup.builder(OVERLAY_PIPELINE)
                            .withTexture("Sampler0", texture)
                            .createRenderSetup()
            )
    );

    /**
     * Submission order for the custom types; the eyes and glass order swaps when a shader pack is active.
     */
    public static int submitOrder(final RenderType type) {
        // Comparison is by reference, so only types built on these exact pipeline objects get a
        // nonzero rank.
        final RenderPipeline pipeline = type.pipeline();
        // Checked on every call, so the order follows a shader pack being turned on or off at
        // runtime.
        final boolean pack = IrisCompat.isShaderPackInUse();
        // Example: with no pack, eyes give 1 and glass 2; with a pack, eyes give 2 and glass 1.
        // Any other type, vanilla ones included, gives 0.
        if (pipeline == ADDITIVE_EYES_PIPELINE) {
            return pack ? 2 : 1;
        }
        if (pipeline == GLASS_PIPELINE) {
            return pack ? 1 : 2;
        }
        return 0;
    }

    /**
     * Returns the cached overlay type for the texture.
     */
    public static RenderType screenOverlay(final Identifier texture) {
        return OVERLAY.apply(texture);
    }

    /**
     * Mip pipeline for video textures, using one shader source for both stages.
     */
    public static final RenderPipeline VIDEO_MIP_PIPELINE = videoMipPipeline("core/video_mip_spirv");

    /**
     * Set once the mip pipeline has compiled.
     */
    private static volatile boolean videoMipCompiled;

    /**
     * One Identifier serves as both the vertex and the fragment shader; there is no vertex binding
     * and the topology is triangles, so the draw takes its geometry from the shader, not from an
     * entity vertex buffer.
     */
    private static RenderPipeline videoMipPipeline(final String shader) {
        final var source = Identifier.fromNamespaceAndPath("soundstage", shader);
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("soundstage", "pipeline/video_mip"))
                .withVertexShader(source)
                .withFragmentShader(source)
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .build();
    }

    /**
     * Marks the mip pipeline as compiled.
     */
    public static void videoMipCompiled() {
        // The field is volatile, so a thread that reads videoMipReady sees the write; nothing in
        // this class ever sets it back to false.
        videoMipCompiled = true;
    }

    /**
     * Returns false until videoMipCompiled has been called.
     */
    public static boolean videoMipReady() {
        return videoMipCompiled;
    }

    private static final Function<Identifier, RenderType> VIDEO = Util.memoize(SoundstageRenderTypes::createVideo);

    /**
     * Returns the cached video type for the texture.
     */
    public static RenderType video(final Identifier texture) {
        return VIDEO.apply(texture);
    }

    /**
     * The video type uses the vanilla opaque beacon-beam pipeline, not VIDEO_MIP_PIPELINE, and
     * sorts on upload.
     */
    private static RenderType createVideo(final Identifier texture) {
        return RenderType.create(
                "soundstage_video",
                RenderSetup.builder(RenderPipelines.BEACON_BEAM_OPAQUE)
                        .withTexture("Sampler0", texture)
                        .sortOnUpload()
                        .createRenderSetup()
        );
    }

    /**
     * Used both as the spider vertex shader and, through spiderPipeline, in SPIDER_PIPELINE.
     */
    private static Identifier spiderVertexShader() {
        return Identifier.fromNamespaceAndPath("soundstage", "core/spider_spirv");
    }

    /**
     * Entity pipelines parameterised by the spider vertex shader, depth state and location.
     */
    private static RenderPipeline spiderPipeline(final String location, final Identifier vertexShader, final boolean depth) {
        // Custom vertex shader with the vanilla entity fragment shader, an alpha cutoff of 0.1, no
        // overlay, no culling and opaque colour output.
        final RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("soundstage", location))
                .withVertexShader(vertexShader)
                .withFragmentShader("core/entity")
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withShaderDefine("PER_FACE_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                .withCull(false)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(ColorTargetState.DEFAULT);
        // When depth is false no depth state is set, so the pipeline keeps whatever the builder or
        // snippet supplies.
        if (depth) {
            builder.withDepthStencilState(DepthStencilState.DEFAULT);
        }
        // The only shown call passes true.
        return builder.build();
    }

    /**
     * Spider pipeline with default depth testing.
     */
    public static final RenderPipeline SPIDER_PIPELINE = spiderPipeline("pipeline/spider", spiderVertexShader(), true);

    /**
     * Set once the spider pipeline has compiled.
     */
    private static volatile boolean spiderCompiled;

    /**
     * Lazy like the others, so createSpider runs only after every static field is set.
     */
    private static final Function<Identifier, RenderType> SPIDER = Util.memoize(SoundstageRenderTypes::createSpider);

    /**
     * Volatile write; as with the mip flag, nothing in this class resets it.
     */
    public static void spiderCompiled() {
        spiderCompiled = true;
    }

    /**
     * Returns false until spiderCompiled has been called.
     */
    public static boolean spiderShaderReady() {
        return spiderCompiled;
    }

    /**
     * Returns the cached spider type for the texture and, on first use, records its plain
     * fallback.
     */
    public static RenderType spider(final Identifier texture) {
        return SPIDER.apply(texture);
    }

    /**
     * Maps each spider render type to its plain cutout counterpart.
     */
    private static final Map<RenderType, RenderType> UNDISPLACED = new ConcurrentHashMap<>();

    /**
     * Returns the fallback recorded by createSpider, or the argument itself for any other type or
     * for a spider type not yet created. ConcurrentHashMap rejects a null key, so a null type
     * throws NullPointerException.
     */
    public static RenderType undisplaced(final RenderType type) {
        final RenderType plain = UNDISPLACED.get(type);
        return plain != null ? plain : type;
    }

    /**
     * The spider type uses the lightmap and shows crumbling and outlines, but has no overlay.
     */
    private static RenderType createSpider(final Identifier texture) {
        final RenderType type = RenderType.create(
                "soundstage_spider",
                RenderSetup.builder(SPIDER_PIPELINE)
                        .withTexture("Sampler0", texture)
                        .useLightmap()
                        .affectsCrumbling()
                        .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                        .createRenderSetup()
        );
        // Memoization means this runs once per texture, so each spider type gets exactly one
        // entry, pairing it with the entity cutout type for the same texture.
        UNDISPLACED.put(type, cutoutNoCull(texture));
        return type;
    }

    /**
     * Returns the cached additive eyes type for the texture.
     */
    public static RenderType eyes(final Identifier texture) {
        return ADDITIVE_EYES.apply(texture);
    }

    /**
     * Vanilla moving-block cutout type.
     */
    public static RenderType cutoutBlock() {
        // Delegates to the vanilla moving-block cutout type with no caching of its own.
        return RenderTypes.cutoutMovingBlock();
    }

    /**
     * Vanilla entity cutout type for the given texture.
     */
    public static RenderType cutoutNoCull(final Identifier texture) {
        // Delegates to RenderTypes.entityCutout; this is also the fallback that createSpider
        // records.
        return RenderTypes.entityCutout(texture);
    }

    /**
     * Delegates to the vanilla solid entity type for the texture.
     */
    public static RenderType entitySolid(final Identifier texture) {
        return RenderTypes.entitySolid(texture);
    }

    /**
     * Vanilla text background type, behind caption lines.
     */
    public static RenderType textBackground() {
        // Delegates to the vanilla text background type.
        return RenderTypes.textBackground();
    }
}
