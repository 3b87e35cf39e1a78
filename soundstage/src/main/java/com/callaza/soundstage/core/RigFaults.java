package com.callaza.soundstage.core;

import java.util.function.Predicate;

/**
 * The staged-fault hook as code in {@code core} sees it. {@code core} cannot reach
 * {@code RigStaging}, so RigStaging hands its lookup in here when a rig session is active;
 * until then every fault reads as not staged.
 */
public final class RigFaults {

    /** Read on hot paths from many threads; null until something is installed. */
    private static volatile Predicate<String> lookup;

    private RigFaults() {
    }

    public static void install(Predicate<String> lookup) {
        RigFaults.lookup = lookup;
    }

    /** Whether the named fault is staged: always false while nothing is installed. */
    public static boolean on(String fault) {
        Predicate<String> installed = lookup;
        return installed != null && installed.test(fault);
    }
}
