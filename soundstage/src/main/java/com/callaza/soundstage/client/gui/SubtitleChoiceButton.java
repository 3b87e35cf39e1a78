/*
 * Creates the subtitle-track dropdown for a receiver and builds its rows from the options cached
 * in ClientSubtitleOptions. The option list, the current choice and the change handler all look up
 * the options for receiverPos each time they run, so the dropdown follows options that arrive
 * after it is created. Row values are "auto", "off" or a track key. A choice is sent to the server
 * for sendAt, and nothing is sent while no options are cached.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;
import com.callaza.soundstage.network.SubtitleOptionsS2CPacket;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiDropdown;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the subtitle track {@code UiDropdown} from the options in {@link ClientSubtitleOptions}.
 */
final class SubtitleChoiceButton {

    /**
     * Static factory holder; never instantiated.
     */
    private SubtitleChoiceButton() {}

    /**
     * @param receiverPos position whose subtitle options are shown; read on every lookup.
     * @param sendAt      position the chosen track is sent for.
     */
    static UiDropdown<String> create(Theme theme, int x, int y, int width,
                                     Supplier<@Nullable BlockPos> receiverPos, BlockPos sendAt) {
        // The dropdown is 15 px tall.
        return new UiDropdown<>(theme, x, y, width, 15,
                Component.translatable("gui.soundstage.display.subtitle_track"),
                () -> options(ClientSubtitleOptions.get(receiverPos.get())),
                () -> {
                    SubtitleOptionsS2CPacket o = ClientSubtitleOptions.get(receiverPos.get());
                    // With no options cached, the dropdown shows "auto" as selected.
                    return o == null ? "auto" : o.choice();
                },
                choice -> {
                    SubtitleOptionsS2CPacket o = ClientSubtitleOptions.get(receiverPos.get());
                    if (o == null) return; // no options loaded yet
                    if (RigStaging.fault("dropdown-ignores-rows")) return;
                    ClientNetwork.sendToServer(new SubtitleChoiceC2SPacket(sendAt, choice));
                });
    }

    /**
     * With no packet, the result is a single "none" row whose value is still "auto", matching the
     * fallback choice above.
     */
    static List<UiDropdown.Option<String>> options(@Nullable SubtitleOptionsS2CPacket packet) {
        List<UiDropdown.Option<String>> rows = new ArrayList<>();
        if (packet == null) {
            rows.add(new UiDropdown.Option<>(
                    Component.translatable("gui.soundstage.display.subtitle_track.none"), "auto"));
            return rows;
        }

        // The auto row names the track auto resolves to, taken from the option whose key equals
        // autoKey. It keeps the auto-off text when autoKey is null or matches no option, and if
        // several keys match, the last one wins.
        Component resolved = Component.translatable("gui.soundstage.display.subtitle_track.auto_off");
        if (packet.autoKey() != null) {
            for (SubtitleChoice.Option o : packet.options()) {
                if (o.key().equals(packet.autoKey())) {
                    resolved = Component.literal(o.label());
                }
            }
        }
        rows.add(new UiDropdown.Option<>(
                Component.translatable("gui.soundstage.display.subtitle_track.auto", resolved),
                "auto"));
        // Order is fixed: auto first, then off, then the tracks.
        rows.add(new UiDropdown.Option<>(
                Component.translatable("gui.soundstage.display.subtitle_track.off"), "off"));

        // Then one row per track, in packet order.
        for (SubtitleChoice.Option o : packet.options()) {
            // Track rows show the packet's label and use the track key as their value.
            rows.add(new UiDropdown.Option<>(Component.literal(o.label()), o.key()));
        }
        return rows;
    }
}
