package com.callaza.soundstage.mixin;

import com.callaza.soundstage.util.PlayerLanguage;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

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

    /** Keeps the language from the options the player's client reports. */
    @Inject(method = "updateOptions", at = @At("HEAD"))
    private void soundstage$reported(ClientInformation information, CallbackInfo ci) {
        soundstage$language = information.language();
    }

    @Override
    public String soundstage$language() {
        return soundstage$language;
    }
}
