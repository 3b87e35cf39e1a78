// Stand-in for Minecraft's Util: the general helpers the built code calls.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a fixed point, never going back. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Remembers each result, so one input always gives the same instance. */
    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return input -> cache.computeIfAbsent(input, function);
    }
}
