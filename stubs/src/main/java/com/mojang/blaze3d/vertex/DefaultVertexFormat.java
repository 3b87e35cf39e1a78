// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts the render types use.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat.Type;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = VertexFormat.builder()
            .add("Position", Type.FLOAT, 3).add("UV0", Type.FLOAT, 2).build();
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = VertexFormat.builder()
            .add("Position", Type.FLOAT, 3).add("Color", Type.UBYTE, 4).add("UV2", Type.SHORT, 2).build();
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = VertexFormat.builder()
            .add("Position", Type.FLOAT, 3).add("Color", Type.UBYTE, 4).add("UV0", Type.FLOAT, 2)
            .add("UV2", Type.SHORT, 2).build();
    public static final VertexFormat BLOCK = VertexFormat.builder()
            .add("Position", Type.FLOAT, 3).add("Color", Type.UBYTE, 4).add("UV0", Type.FLOAT, 2)
            .add("UV2", Type.SHORT, 2).add("Normal", Type.BYTE, 3, 1).build();
    public static final VertexFormat ENTITY = VertexFormat.builder()
            .add("Position", Type.FLOAT, 3).add("Color", Type.UBYTE, 4).add("UV0", Type.FLOAT, 2)
            .add("UV1", Type.SHORT, 2).add("UV2", Type.SHORT, 2).add("Normal", Type.BYTE, 3, 1).build();

    private DefaultVertexFormat() {
    }
}
