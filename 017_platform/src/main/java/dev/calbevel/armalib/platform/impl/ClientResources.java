package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.ArmaLib;

import net.minecraft.class_2960;

/// Platform-neutral client resource handling shared by the loader-specific services.
public final class ClientResources {
    /// Logs a shader that failed to load. The shader stays skipped until the next resource
    /// reload; the full failure is logged at debug level.
    public static void shaderFailed(class_2960 id, Throwable failure) {
        // The warning carries only the failure's toString. The throwable goes last in the debug
        // call, where the logger prints its stack trace.
        ArmaLib.LOGGER.warn("Shader {} did not load and is skipped until the next resource " +
                "reload: {}", id, failure.toString());
        ArmaLib.LOGGER.debug("Shader {} failure", id, failure);
    }

    private ClientResources() {
    }
}
