/*
 * Creates one client-services instance, backed by the NeoForge implementation, when this class is
 * first initialised.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.impl.neoforge.NeoForgeClientServices;

public final class ClientServicesHolder {
    public static final ClientServices CLIENT = create();

    private ClientServicesHolder() {
    }

    private static ClientServices create() {
        return new NeoForgeClientServices();
    }
}
