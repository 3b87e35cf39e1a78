package dev.calbevel.armalib.platform.impl.forge;

/**
 * Forge-side load flags.
 */
public final class ForgeLoads {

    /**
     * Load flag shared across threads, hence {@code volatile}.
     */
    public static volatile boolean immediateForRedControl = false;

    /**
     * Not instantiable; the class only carries the static flag above.
     */
    private ForgeLoads() {
    }
}
