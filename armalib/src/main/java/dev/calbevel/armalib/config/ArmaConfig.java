/*
 * Runs config sync setup at most once per side: init registers the server payload and hooks, and
 * initClient registers the client handler; synchronized guard flags make repeat calls return
 * early.
 */
package dev.calbevel.armalib.config;

import dev.calbevel.armalib.config.client.ConfigClientSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmaConfig {

    public static final String MOD_ID = "armalib_config";
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib Config");

    private static boolean initialised;
    private static boolean clientInitialised;

    private ArmaConfig() {}

    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // Set before setup runs, so a setup that throws is never retried by a later call.
        initialised = true;
        ConfigSync.init();
    }

    public static synchronized void initClient() {
        if (clientInitialised) {
            return;
        }
        clientInitialised = true;
        ConfigClientSync.init();
    }
}
