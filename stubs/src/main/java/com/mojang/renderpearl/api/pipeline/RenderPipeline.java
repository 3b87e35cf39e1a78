// Stand-in for the renderer's RenderPipeline: a named shader pipeline (drawing is a no-op in the host).
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A builder gathers the settings, with the snippets given to builder applied first and in order,
 * and build copies its maps and lists into the new pipeline, so later changes to the builder leave
 * a built pipeline unchanged.
 */
public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final Map<String, Float> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;

    protected RenderPipeline(Identifier location) {
        this(new Builder().withLocation(location));
    }

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.shaderDefines = Map.copyOf(builder.shaderDefines);
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetState = builder.colorTargetState;
        this.depthStencilState = builder.depthStencilState;
        this.cull = builder.cull;
        this.vertexBindings = Map.copyOf(builder.vertexBindings);
        this.primitiveTopology = builder.primitiveTopology;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    /** Defines by name; a define without a value maps to NaN. */
    public Map<String, Float> getShaderDefines() {
        return shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public boolean isCull() {
        return cull;
    }

    /** The format bound at slot 0, or null. */
    public VertexFormat getVertexFormat() {
        return vertexBindings.get(0);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts from the snippets' settings, applied in order. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.apply(snippet.settings());
        return builder;
    }

    /** Shared settings a pipeline can start from. */
    public record Snippet(Builder settings) {
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<String, Float> shaderDefines = new LinkedHashMap<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private boolean cull = true;
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;

        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            shaderDefines.putAll(other.shaderDefines);
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            colorTargetState = other.colorTargetState;
            depthStencilState = other.depthStencilState;
            cull = other.cull;
            vertexBindings.putAll(other.vertexBindings);
            primitiveTopology = other.primitiveTopology;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /** A shader path without a namespace is in the default one. */
        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String name) {
            shaderDefines.put(name, Float.NaN);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        /** These settings, kept apart from later changes to this builder. */
        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
