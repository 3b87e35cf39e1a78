/*
 * Static one-line helpers, each forwarding a single call to a class_3222 or class_1657 player
 * object and returning its result.
 */
package com.callaza.soundstage.util;

import java.util.Set;

import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class Players {
    private Players() {}

    public static class_3218 level(class_3222 player) {
        return player.method_51469();
    }

    public static String language(class_3222 player) {
        return player.method_53823().comp_1951();
    }

    public static String name(class_1657 player) {
        return player.method_7334().name();
    }

    public static void teleportTo(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
        // Forwards the position and rotation unchanged, with an empty immutable set from Set.of()
        // and a fixed true argument.
        player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
    }
}
