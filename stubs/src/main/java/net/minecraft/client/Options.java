// Stand-in for Minecraft's Options: the settings the built code reads, at their defaults.
package net.minecraft.client;

public class Options {
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    /** The vertical field of view in degrees. */
    public OptionInstance<Integer> fov() {
        return fov;
    }
}
