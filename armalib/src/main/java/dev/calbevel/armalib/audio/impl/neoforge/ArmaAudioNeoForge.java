/*
 * Declares an empty mod entry class under the id armalib_audio.
 */
package dev.calbevel.armalib.audio.impl.neoforge;

import net.neoforged.fml.common.Mod;

@Mod("armalib_audio")
public final class ArmaAudioNeoForge {

}
