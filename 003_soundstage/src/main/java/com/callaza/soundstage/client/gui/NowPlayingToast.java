package com.callaza.soundstage.client.gui;

import dev.calbevel.armalib.ui.UiToast;

import net.minecraft.class_2338;
import net.minecraft.class_2561;

public final class NowPlayingToast {

    private NowPlayingToast() {
    }

    /**
     * Shows a now-playing toast keyed by the receiver's position, with the track
     * title and artist as its lines and the artwork as its face.
     */
    public static void show(class_2338 receiverPos, String title, String artist, String artworkUrl) {
        // The toast is keyed by receiverPos.method_10062(), so every toast for the same receiver
        // shares one key.
        UiToast.builder(receiverPos.method_10062())
                .heading(class_2561.method_43471("soundstage.toast.now_playing"))
                .title(title)
                .subtitle(artist)
                .artwork(artworkUrl)
                .show();
    }
}
