// Stand-in for Minecraft's OitPipelineSet: the pipeline a render type draws with under order-independent transparency.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class OitPipelineSet {
    private final String name;
    private final RenderPipeline pipeline;

    private OitPipelineSet(String name, RenderPipeline pipeline) {
        this.name = name;
        this.pipeline = pipeline;
    }

    public static Builder builder(String name, RenderPipeline.Builder base) {
        return new Builder(name, base);
    }

    public String name() {
        return name;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public static final class Builder {
        private final String name;
        private final RenderPipeline.Builder base;

        private Builder(String name, RenderPipeline.Builder base) {
            this.name = name;
            this.base = base;
        }

        public OitPipelineSet build() {
            return new OitPipelineSet(name, base.withLocation(Identifier.withDefaultNamespace("pipeline/oit/" + name)).build());
        }
    }
}
