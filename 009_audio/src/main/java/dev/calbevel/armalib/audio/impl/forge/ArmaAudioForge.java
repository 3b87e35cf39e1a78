/*
 * Marks an empty class as the Forge mod entry point with id armalib_audio.
 */
package dev.calbevel.armalib.audio.impl.forge;

import net.minecraftforge.fml.common.Mod;

@Mod("armalib_audio")
public final class ArmaAudioForge {
}
