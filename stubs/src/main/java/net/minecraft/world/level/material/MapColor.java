// Stand-in for Minecraft's MapColor.
package net.minecraft.world.level.material;

/**
 * Carries no id or colour, unlike Minecraft's.
 */
public final class MapColor {
    public static final MapColor WOOD = new MapColor();
    public static final MapColor METAL = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
}
