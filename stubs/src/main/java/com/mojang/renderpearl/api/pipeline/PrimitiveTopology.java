// Stand-in for the renderer's PrimitiveTopology: how vertices group into primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES(3),
    QUADS(4),
    LINES(2);

    private final int verticesPerPrimitive;

    PrimitiveTopology(int verticesPerPrimitive) {
        this.verticesPerPrimitive = verticesPerPrimitive;
    }

    public int verticesPerPrimitive() {
        return verticesPerPrimitive;
    }
}
