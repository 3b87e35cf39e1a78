package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.UiDropdown;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Builds the "Audio" dropdown for the player, a {@link UiDropdown} holding the track's audio-track options.
 *
 * <p>The selection comes from the screen's synced state ({@link AudioPlayerScreen#audioOffer}); the chosen
 * track is sent as the string argument of a {@code CHOOSE_AUDIO} control packet.
 */
final class AudioChoiceButton {

    /**
     * Static entry points only; never instantiated.
     */
    private AudioChoiceButton() {}

    /** A dropdown trigger showing the current default/track selection. */
    static UiDropdown<String> create(Theme theme, int x, int y, int width, AudioPlayerScreen screen) {
        // The row list is a supplier, re-read from the screen's synced offer each time, so a new
        // broadcast changes the options without rebuilding the dropdown.
        return new UiDropdown<>(theme, x, y, width, 13,
                Component.translatable("gui.soundstage.player.audio_track"),
                () -> rows(screen.audioOffer),
                () -> screen.audioOffer == null ? "default" : screen.audioOffer.selected(),
                choice -> screen.sendControl(SpeakerControlC2SPacket.Action.CHOOSE_AUDIO, choice, 0));
    }

    /**
     * The dropdown rows for an {@code offer}: a leading "(default)" / "(default: lang)" row keyed
     * {@code "default"}, then the track rows keyed by their {@link AudioChoice.Option#key}, then a
     * missing-language row when the offer reports one. An empty list when there is no offer.
     */
    static List<UiDropdown.Option<String>> rows(AudioChoice.Offer offer) {
        List<UiDropdown.Option<String>> rows = new ArrayList<>();
        // No offer yields no rows at all, not even the default row.
        if (offer == null) return rows;
        rows.add(new UiDropdown.Option<>(
                offer.defaultLabel() == null
                        ? Component.translatable("gui.soundstage.player.audio_track.default")
                        : Component.translatable("gui.soundstage.player.audio_track.default_named", offer.defaultLabel()),
                "default"));
        for (AudioChoice.Option option : offer.options()) {
            rows.add(new UiDropdown.Option<>(Component.literal(option.label()), option.key()));
        }
        // Keyed by the current selection, so picking this row re-sends the key already in effect
        // rather than choosing a new track.
        if (offer.missingLanguage() != null) {
            rows.add(new UiDropdown.Option<>(Component.translatable(
                    "gui.soundstage.player.audio_track.missing", offer.missingLanguage()), offer.selected()));
        }
        return rows;
    }
}
