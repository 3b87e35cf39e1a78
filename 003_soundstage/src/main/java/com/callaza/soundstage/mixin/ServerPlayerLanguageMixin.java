/*
 * Gives each class_3222 instance an extra volatile language string and exposes it through the
 * PlayerLanguage interface, so other code reads it without depending on class_3222 itself.
 */
package com.callaza.soundstage.mixin;

import com.callaza.soundstage.util.PlayerLanguage;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_3222.class)
public abstract class ServerPlayerLanguageMixin implements PlayerLanguage {

    @Unique
    private volatile String soundstage$language;

    @Override
    public String soundstage$language() {
        return soundstage$language;
    }
}
