package com.callaza.soundstage.mixin;

import com.callaza.soundstage.util.PlayerLanguage;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Implements {@link PlayerLanguage} on {@link ServerPlayer}: holds the language the player's client
 * reported, or {@code null} when none was reported.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerLanguageMixin implements PlayerLanguage {

    /**
     * Volatile so a value set on one thread is visible to readers on others; stays null until a
     * language is reported.
     */
    @Unique
    private volatile String soundstage$language;

    @Override
    public String soundstage$language() {
        return soundstage$language;
    }
}
