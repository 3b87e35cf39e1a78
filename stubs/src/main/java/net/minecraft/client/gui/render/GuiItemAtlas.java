// Stand-in for Minecraft's GuiItemAtlas: only its name, which armalib's placeholder mixin targets.
package net.minecraft.client.gui.render;

public class GuiItemAtlas {
}
