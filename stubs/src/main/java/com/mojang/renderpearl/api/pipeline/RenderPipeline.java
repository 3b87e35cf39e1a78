// Stand-in for the renderer's RenderPipeline: a named shader pipeline (drawing is a no-op in the host).
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;

    protected RenderPipeline(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Identifier location;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }
    }
}
