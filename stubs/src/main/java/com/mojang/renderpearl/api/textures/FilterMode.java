// Stand-in for the renderer's FilterMode: how a texture samples between texels.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
