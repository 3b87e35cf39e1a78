// Stand-in for Minecraft's SoundSource: the category a sound's volume is set by.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    RECORDS,
    BLOCKS,
    UI
}
