// Stand-in for NeoForge's FMLEnvironment: the physical side this run is, set by the host.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static volatile Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    /** Host side: chooses the dist before any mod is constructed. */
    public static void setDist(Dist value) {
        dist = value;
    }
}
