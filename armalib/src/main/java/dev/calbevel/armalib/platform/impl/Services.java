package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.impl.neoforge.NeoForgePlatform;

/**
 * The binding site of the platform backend.
 */
public final class Services {

    /**
     * Created once at class initialisation; NeoForgePlatform is the only backend bound here.
     */
    public static final PlatformServices PLATFORM = create();

    private Services() {
    }

    private static PlatformServices create() {
        return new NeoForgePlatform();
    }
}
