package com.callaza.soundstage.client.render;

import net.minecraft.class_310;
import net.minecraft.class_5365;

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
        return class_310.method_1551().field_1690.method_42534().method_41753()
                == class_5365.field_25429;
    }
}
