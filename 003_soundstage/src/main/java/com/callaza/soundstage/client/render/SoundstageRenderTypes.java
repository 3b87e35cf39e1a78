package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.callaza.soundstage.RigStaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

import org.slf4j.LoggerFactory;

/**
 * Render-type factories.
 */
public final class SoundstageRenderTypes {
    /**
     * Throwing, rather than only being private, keeps reflection from creating an instance.
     */
    private SoundstageRenderTypes() {
        throw new AssertionError("state holder only");
    }

    private static final Function<class_2960, class_1921> GLASS =
        class_156.method_34866(SoundstageRenderTypes::createGlass);

    public static class_1921 glass(class_2960 texture) {
        return GLASS.apply(texture);
    }

    private static class_1921 createGlass(class_2960 texture) {
        return class_1921.method_75940(
            "soundstage_glass",
            class_12247.method_75927(GLASS_PIPELINE)
                .method_75934("Sampler0", texture)
                .method_75928()
                .method_75935()
                .method_75936()
                .method_75937()
                .method_75932(class_12247.class_4750.field_21855)
                .method_75938()
        );
    }

    // --- Glass pipeline. ---
    // Translucent, unculled, no depth writes, alpha cutout at 0.1 and
    // per-face lighting.

    private static final RenderPipeline GLASS_PIPELINE =
        RenderPipeline.builder(class_10799.field_56854)
            .withLocation(class_2960.method_60655("soundstage", "pipeline/glass"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withCull(false)
            .withDepthWrite(false)
            .build();

    // --- Eyes. ---
    // The entity shaders with EMISSIVE, no overlay and no cardinal lighting,
    // blended additively without depth writes.

    private static final RenderPipeline ADDITIVE_EYES_PIPELINE =
        RenderPipeline.builder(class_10799.field_60127)
            .withLocation(class_2960.method_60655("soundstage", "pipeline/additive_eyes"))
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withShaderDefine("EMISSIVE")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.ADDITIVE)
            .withDepthWrite(false)
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .build();

    private static final Function<class_2960, class_1921> ADDITIVE_EYES =
        class_156.method_34866(texture -> class_1921.method_75940("soundstage_eyes", class_12247.method_75927(ADDITIVE_EYES_PIPELINE)
                                                                                                .method_75934("Sampler0", texture)
                                                                                                .method_75937()
                                                                                                .method_75938()));

    static {
        // This block must stay below both pipeline fields. Static initializers run in textual
        // order, so placed above them it would pass null.
        IrisCompat.drawLike(class_10799.field_56906, GLASS_PIPELINE);
        IrisCompat.drawLike(class_10799.field_56906, ADDITIVE_EYES_PIPELINE);
    }

    // --- Screen overlay. ---
    // position_tex shaders, no depth writes; the depth bias keeps the picture
    // in front of the coplanar screen face.

    public static final RenderPipeline OVERLAY_PIPELINE =
        RenderPipeline.builder()
            .withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031)
            .withLocation(class_2960.method_60655("soundstage", "pipeline/screen_overlay"))
            .withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withSampler("Sampler0")
            .withDepthWrite(false)
            .withDepthBias(-1.0f, -4.0f)
            .withVertexFormat(class_290.field_1585, VertexFormat.class_5596.field_27382)
            .build();

    private static final Function<class_2960, class_1921> OVERLAY =
        class_156.method_34866(texture -> class_1921.method_75940(
            "soundstage_screen_overlay",
            class_12247.method_75927(OVERLAY_PIPELINE)
                .method_75934("Sampler0", texture)
                .method_75938()
        ));

    /** The render type {@link ScreenOverlay} draws a screen's picture with. */
    public static class_1921 screenOverlay(class_2960 texture) {
        // ScreenOverlay.drawAfterLevel draws each queued picture with this type after setting the
        // model-view stack to the level's matrix.
        return OVERLAY.apply(texture);
    }

    /** How screens draw their picture. */
    public enum VideoProgram { BEACON, OVERLAY }

    /** The video program chosen for this session. */
    public static VideoProgram videoProgramInUse() {
        return VIDEO_PROGRAM;
    }

    private static final Function<class_2960, class_1921> VIDEO =
        class_156.method_34866(SoundstageRenderTypes::createVideo);

    /**
     * The program is chosen once, during class initialization, so a rig staged later does not
     * switch programs for this session. ScreenOverlay.active and ownsCaptions both read this
     * value.
     */
    private static final VideoProgram VIDEO_PROGRAM = videoProgram();

    private static VideoProgram videoProgram() {
        // BEACON when any of these rigs stages the overlay-off control.
        for (String rig : List.of(
            "soundstage:screen-bars-true",
            "soundstage:caption-look"
        )) {
            // The first listed rig that stages overlay-off selects BEACON. The list order only
            // changes which rig is named in the log.
            if (RigStaging.sessionStages(rig, "overlay-off")) {
                LoggerFactory.getLogger("Soundstage").warn(
                    "Soundstage: red control — screens draw their picture "
                        + "with BEACON only, and nothing is redrawn after a "
                        + "shader pack (rig {}, overlay-off)",
                    rig);
                return VideoProgram.BEACON;
            }
        }
        return VideoProgram.OVERLAY;
    }

    public static class_1921 video(class_2960 texture) {
        return VIDEO.apply(texture);
    }

    private static class_1921 createVideo(class_2960 texture) {
        // The fault is read when the type is created. The lit branch builds the same type that
        // entitySolid returns for this texture.
        if (RigStaging.fault("video-lit")) {
            return createLitVideo(texture);
        }
        return class_1921.method_75940(
            "soundstage_video",
            class_12247.method_75927(class_10799.field_56916)
                .method_75934("Sampler0", texture)
                .method_75937()
                .method_75938()
        );
    }

    /** The lit entity type used under the video-lit fault control. */
    private static class_1921 createLitVideo(class_2960 texture) {
        return class_12249.method_75982(texture);
    }

    // --- Spider. ---

    /** The spider vertex shader, or a broken one under the broken-shader control. */
    private static class_2960 spiderVertexShader() {
        if (RigStaging.sessionStages("soundstage:woofer-moves", "broken-shader")) {
            LoggerFactory.getLogger("Soundstage").warn(
                "Soundstage: red control — the spider pipeline is built from "
                    + "a vertex stage that does not compile "
                    + "(rig soundstage:woofer-moves)");
            return class_2960.method_60655("soundstage", "core/spider_rig_broken");
        }
        return class_2960.method_60655("soundstage", "core/spider");
    }

    /** A spider pipeline; without depth it skips the depth test and depth writes. */
    private static RenderPipeline spiderPipeline(String location, class_2960 vertexShader, boolean depth) {
        RenderPipeline.Builder builder =
            RenderPipeline.builder(class_10799.field_60128)
                .withLocation(class_2960.method_60655("soundstage", location))
                .withVertexShader(vertexShader)
                .withFragmentShader("core/entity")
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withShaderDefine("PER_FACE_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                .withCull(false)
                .withSampler("Sampler0")
                .withSampler("Sampler2")
                .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382);
        // Without depth, the depth test and depth writes are turned off together. With depth true,
        // the base snippet's depth settings are left as they are.
        if (!depth) {
            builder.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST).withDepthWrite(false);
        }
        return builder.build();
    }

    /**
     * spiderVertexShader logs on every call. With the broken-shader control staged and rig staging
     * active, the warning therefore appears twice, once per pipeline.
     */
    public static final RenderPipeline SPIDER_PIPELINE =
        spiderPipeline("pipeline/spider", spiderVertexShader(), true);

    /** Built only while rig staging is active. */
    public static final RenderPipeline SPIDER_NO_DEPTH_PIPELINE =
        RigStaging.ACTIVE
            ? spiderPipeline("pipeline/spider_rig_nodepth", spiderVertexShader(), false)
            : null;

    /**
     * The field is volatile so a call to spiderCompiled on one thread is seen by spiderShaderReady
     * on another. Nothing here ever resets it.
     */
    private static volatile boolean spiderCompiled;

    /** Declare the spider shader compiled. */
    public static void spiderCompiled() {
        spiderCompiled = true;
    }

    /** Whether the spider shader has been declared compiled. */
    public static boolean spiderShaderReady() {
        return spiderCompiled;
    }

    /**
     * Both twin maps are filled only inside createSpider. Lookups therefore depend on the exact
     * class_1921 instance this factory returned.
     */
    private static final Function<class_2960, class_1921> SPIDER =
        class_156.method_34866(SoundstageRenderTypes::createSpider);

    /** Each spider type's cutout twin, keyed by the spider type, stored at creation. */
    private static final Map<class_1921, class_1921> UNDISPLACED =
        new ConcurrentHashMap<>();

    public static class_1921 spider(class_2960 texture) {
        return SPIDER.apply(texture);
    }

    /**
     * The cutout twin stored for a spider type, or the given type itself when
     * none is stored.
     */
    public static class_1921 undisplaced(class_1921 type) {
        // Non-spider types, and spider types not created through createSpider, have no entry and
        // come back unchanged.
        class_1921 plain = UNDISPLACED.get(type);
        return plain != null ? plain : type;
    }

    private static class_1921 createSpider(class_2960 texture) {
        class_1921 spider = class_1921.method_75940(
            "soundstage_spider",
            class_12247.method_75927(SPIDER_PIPELINE)
                .method_75934("Sampler0", texture)
                .method_75928()
                .method_75936()
                .method_75932(class_12247.class_4750.field_21855)
                .method_75938()
        );
        // Both twins are stored at creation so undisplaced and drawnAs can find them from the
        // spider type alone. createSpiderWithoutDepth is reached only while ACTIVE, the same
        // condition under which SPIDER_NO_DEPTH_PIPELINE is non-null.
        UNDISPLACED.put(spider, cutoutNoCull(texture));
        if (RigStaging.ACTIVE) {
            NO_DEPTH.put(spider, createSpiderWithoutDepth(texture));
        }
        return spider;
    }

    /** Each spider type's no-depth twin, keyed by the spider type, stored at
     * creation while rig staging is active. */
    private static final Map<class_1921, class_1921> NO_DEPTH =
        new ConcurrentHashMap<>();

    /** The type to submit a spider type as: its no-depth twin under the
     * spider-no-depth fault control, the unchanged type otherwise. */
    public static class_1921 drawnAs(class_1921 type) {
        if (!RigStaging.fault("spider-no-depth")) {
            return type;
        }
        // With the fault on but rig staging inactive, the map is empty, so the type itself is
        // returned.
        class_1921 no = NO_DEPTH.get(type);
        return no != null ? no : type;
    }

    /** Same state as {@link #createSpider}, on the no-depth pipeline. */
    private static class_1921 createSpiderWithoutDepth(class_2960 texture) {
        return class_1921.method_75940(
            "soundstage_spider_rig_nodepth",
            class_12247.method_75927(SPIDER_NO_DEPTH_PIPELINE)
                .method_75934("Sampler0", texture)
                .method_75928()
                .method_75936()
                .method_75932(class_12247.class_4750.field_21855)
                .method_75938()
        );
    }

    /**
     * Submit order for a render type: the eyes and glass types swap places
     * depending on whether a shader pack is on; everything else, and every
     * type under the blended-unordered fault control, gets 0.
     */
    public static int submitOrder(class_1921 type) {
        // Matching is by pipeline identity, so only types built on these two pipelines get a
        // non-zero order. Without a pack, eyes get 1 and glass 2; with one, glass gets 1 and eyes
        // 2. Every other type shares 0.
        if (RigStaging.fault("blended-unordered")) {
            return 0;
        }
        RenderPipeline pipeline = type.method_73243();
        boolean pack = IrisCompat.isShaderPackInUse();
        if (pipeline == ADDITIVE_EYES_PIPELINE) {
            return pack ? 2 : 1;
        }
        if (pipeline == GLASS_PIPELINE) {
            return pack ? 1 : 2;
        }
        return 0;
    }

    public static class_1921 eyes(class_2960 texture) {
        return ADDITIVE_EYES.apply(texture);
    }

    public static class_1921 cutoutBlock() {
        return class_12249.method_75972();
    }

    public static class_1921 cutoutNoCull(class_2960 texture) {
        return class_12249.method_75994(texture);
    }

    public static class_1921 entitySolid(class_2960 texture) {
        return class_12249.method_75982(texture);
    }

    public static class_1921 textBackground() {
        return class_12249.method_75999();
    }
}
