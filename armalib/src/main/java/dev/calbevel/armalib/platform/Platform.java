/*
 * A static facade that forwards each query about the loader, the game side and the game
 * directories to Services.PLATFORM, so callers never touch that service.
 */
package dev.calbevel.armalib.platform;

import dev.calbevel.armalib.platform.impl.Services;

import java.nio.file.Path;

public final class Platform {
    private Platform() {}

    public enum Loader { NEOFORGE, FABRIC, FORGE }

    public static Loader loader() {
        return Services.PLATFORM.loader();
    }

    /**
     * Reports the physical client, as given by isPhysicalClient, rather than a logical side.
     */
    public static boolean isClient() {
        return Services.PLATFORM.isPhysicalClient();
    }

    public static boolean isModLoaded(String modId) {
        return Services.PLATFORM.isModLoaded(modId);
    }

    public static Path gameDirectory() {
        return Services.PLATFORM.gameDirectory();
    }

    public static Path configDirectory() {
        return Services.PLATFORM.configDirectory();
    }
}
