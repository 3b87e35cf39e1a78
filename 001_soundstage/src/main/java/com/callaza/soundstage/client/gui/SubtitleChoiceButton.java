/*
 * Builds the subtitle track dropdown for a receiver. The dropdown's rows and current value are
 * read on demand from the latest subtitle options packet the client holds for that receiver's
 * position. Picking a row sends its key to the server, addressed to a block position fixed when
 * the dropdown is built. Until a packet is known, the menu offers a single Auto row, and picks are
 * not sent.
 */
package com.callaza.soundstage.client.gui;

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
 * The subtitle track menu: Auto shows the track it resolved to, then Off and each offered
 * track; selecting one sends its key to the server.
 */
final class SubtitleChoiceButton {
    private SubtitleChoiceButton() {
    }

    /**
     * receiverPos is queried again on every rows, value and pick callback, so the dropdown follows
     * a receiver position that changes after creation; sendAt stays fixed.
     */
    static UiDropdown<String> create(Theme theme, int x, int y, int width,
            Supplier<@Nullable BlockPos> receiverPos, BlockPos sendAt) {
        return new UiDropdown<>(theme, x, y, width, 15,
                Component.translatable("gui.soundstage.display.subtitle_track"),
                () -> options(ClientSubtitleOptions.get(receiverPos.get())),
                () -> {
                    var packet = ClientSubtitleOptions.get(receiverPos.get());
                    // With no packet the value is "auto", which matches the only row that
                    // options() returns in that case.
                    return packet == null ? "auto" : packet.choice();
                },
                choice -> {
                    var packet = ClientSubtitleOptions.get(receiverPos.get());
                    // Picks made before any options packet arrives are dropped rather than sent.
                    if (packet == null) {
                        return;
                    }
                    ClientNetwork.sendToServer(new SubtitleChoiceC2SPacket(sendAt, choice));
                });
    }

    /**
     * Rows come out in a fixed order: Auto, Off, then each offered track in packet order, with the
     * track key as its value.
     */
    static List<UiDropdown.Option<String>> options(@Nullable SubtitleOptionsS2CPacket packet) {
        List<UiDropdown.Option<String>> rows = new ArrayList<>();
        if (packet == null) {
            rows.add(new UiDropdown.Option<>(
                    Component.translatable("gui.soundstage.display.subtitle_track.none"), "auto"));
            return rows;
        }
        // The Auto row's detail keeps this "off" text when autoKey is null or no option key
        // matches it. The loop does not break, so if several options share the key, the last label
        // wins.
        Component autoDetail = Component.translatable("gui.soundstage.display.subtitle_track.auto_off");
        if (packet.autoKey() != null) {
            for (SubtitleChoice.Option option : packet.options()) {
                if (option.key().equals(packet.autoKey())) {
                    autoDetail = Component.literal(option.label());
                }
            }
        }
        rows.add(new UiDropdown.Option<>(
                Component.translatable("gui.soundstage.display.subtitle_track.auto", autoDetail), "auto"));
        rows.add(new UiDropdown.Option<>(
                Component.translatable("gui.soundstage.display.subtitle_track.off"), "off"));
        for (SubtitleChoice.Option option : packet.options()) {
            rows.add(new UiDropdown.Option<>(Component.literal(option.label()), option.key()));
        }
        return rows;
    }
}
