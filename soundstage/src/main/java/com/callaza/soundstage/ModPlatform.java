/*
 * Loader-specific queries handed to SoundstageInit.entrypoint and kept in PLATFORM.
 */
package com.callaza.soundstage;

public interface ModPlatform {
    boolean isModLoaded(final String id);
    String getModloader();
}
