// Stand-in for Iris's public API (the shader-pack mod, looked up by reflection): a shader pack is in use while a test turns one on.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    /** Whether the player has a shader pack turned on; off unless a test turns it on. */
    public static volatile boolean packInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return packInUse;
    }

    /** The host draws no shadow pass. */
    public boolean isRenderingShadowPass() {
        return false;
    }
}
