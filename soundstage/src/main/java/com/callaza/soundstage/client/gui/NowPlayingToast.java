package com.callaza.soundstage.client.gui;

import dev.calbevel.armalib.ui.UiToast;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class NowPlayingToast {

    private NowPlayingToast() {
    }

    /**
     * Shows a now-playing toast keyed by the receiver's position, with the track
     * title and artist as its lines and the artwork as its face.
     */
    public static void show(BlockPos receiverPos, String title, String artist, String artworkUrl) {
        // The toast is keyed by receiverPos.immutable(), so every toast for the same receiver
        // shares one key.
        UiToast.builder(receiverPos.immutable())
                .heading(Component.translatable("soundstage.toast.now_playing"))
                .title(title)
                .subtitle(artist)
                .artwork(artworkUrl)
                .show();
    }
}
