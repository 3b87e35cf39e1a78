package com.callaza.soundstage.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.GraphicsStatus;

/**
 * Reads the game's current translucency mode. The mode is read live on every call, since it can be switched in the
 * options mid-session.
 */
public final class RenderModes {

    private RenderModes() {
    }

    /** Whether the graphics mode in the options is the improved-transparency one. */
    public static boolean improvedTransparency() {
        // This is read on every call, never cached, so a change in the options applies on the next
        // frame.
        return Minecraft.getInstance().options.graphicsMode().get()
                == GraphicsStatus.FABULOUS;
    }
}
