// Stand-in for Resonance's SelfTimedSound, a marker; like the real API, it is there only when the host reports the Resonance mod loaded.
package dev.callaza.resonance.api;

import net.neoforged.fml.ModList;

/**
 * A sound that keeps its own time, which Resonance plays as it comes. The real API is on the class path only when the
 * Resonance mod is installed, and its callers find out by linking against it. This stand-in is always on the class
 * path, so instead it refuses to initialise, with the error a missing class gives, unless the host reports the mod
 * {@value #MOD_ID} loaded. A class implementing it initialises it too, because of the default method.
 */
public interface SelfTimedSound {
    String MOD_ID = "resonance";

    boolean PRESENT = requireLoaded();

    default boolean isSelfTimed() {
        return true;
    }

    private static boolean requireLoaded() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            throw new NoClassDefFoundError("dev/callaza/resonance/api/SelfTimedSound: the Resonance mod is not loaded");
        }
        return true;
    }
}
