/*
 * Holds the mod id and one shared SLF4J logger; the private constructor blocks instances.
 */
package dev.calbevel.armalib.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmaLib {
    public static final String MOD_ID = "armalib";
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib");

    private ArmaLib() {}
}
