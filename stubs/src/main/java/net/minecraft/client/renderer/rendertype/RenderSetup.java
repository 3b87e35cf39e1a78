// Stand-in for Minecraft's RenderSetup: a render type's pipeline, textures and drawing flags.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public final class RenderSetup {
    public enum OutlineProperty {
        NONE,
        IS_OUTLINE,
        AFFECTS_OUTLINE
    }

    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final boolean useLightmap;
    private final boolean useOverlay;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final OutlineProperty outline;
    private final OitPipelineSet oitPipelines;

    private RenderSetup(Builder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Map.copyOf(builder.textures);
        this.useLightmap = builder.useLightmap;
        this.useOverlay = builder.useOverlay;
        this.affectsCrumbling = builder.affectsCrumbling;
        this.sortOnUpload = builder.sortOnUpload;
        this.outline = builder.outline;
        this.oitPipelines = builder.oitPipelines;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    /** Sampler name to texture id. */
    public Map<String, Identifier> textures() {
        return textures;
    }

    public boolean useLightmap() {
        return useLightmap;
    }

    public boolean useOverlay() {
        return useOverlay;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public OutlineProperty outline() {
        return outline;
    }

    /** Null when the type has no order-independent pipelines. */
    public OitPipelineSet oitPipelines() {
        return oitPipelines;
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean affectsCrumbling;
        private boolean sortOnUpload;
        private OutlineProperty outline = OutlineProperty.NONE;
        private OitPipelineSet oitPipelines;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder useLightmap() {
            useLightmap = true;
            return this;
        }

        public Builder useOverlay() {
            useOverlay = true;
            return this;
        }

        public Builder affectsCrumbling() {
            affectsCrumbling = true;
            return this;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public Builder setOutline(OutlineProperty outline) {
            this.outline = outline;
            return this;
        }

        public Builder setOitPipelines(OitPipelineSet pipelines) {
            this.oitPipelines = pipelines;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
