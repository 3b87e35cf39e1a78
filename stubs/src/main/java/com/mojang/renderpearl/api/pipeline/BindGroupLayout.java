// Stand-in for the renderer's BindGroupLayout: the named uniforms and samplers a pipeline binds together.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> entries) {
    public static BindGroupLayout of(String... entries) {
        return new BindGroupLayout(List.of(entries));
    }
}
