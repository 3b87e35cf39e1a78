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

import net.minecraft.class_2338;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The subtitle track dropdown: lists the options the server last sent in {@link ClientSubtitleOptions} for the current
 * track and sends the chosen one back.
 */
final class SubtitleChoiceButton {

    /**
     * Only the static factory is used. The class is never instantiated.
     */
    private SubtitleChoiceButton() {
    }

    /**
     * @param receiverPos block whose subtitle options are shown
     * @param sendAt block the choice is sent to
     */
    static UiDropdown<String> create(Theme theme, int x, int y, int width,
                                            Supplier<@Nullable class_2338> receiverPos, class_2338 sendAt) {
        // The current value is read live rather than captured.

        return new UiDropdown<>(theme, x, y, width, 15,
                class_2561.method_43471("gui.soundstage.display.subtitle_track"),
                () -> options(ClientSubtitleOptions.get(receiverPos.get())),
                () -> {
                    // Before any options arrive, this is "auto", which matches the single
                    // placeholder row.
                    SubtitleOptionsS2CPacket o = ClientSubtitleOptions.get(receiverPos.get());
                    return o == null ? "auto" : o.choice();
                },
                choice -> {
                    SubtitleOptionsS2CPacket o = ClientSubtitleOptions.get(receiverPos.get());
                    // A pick made before the options arrive is dropped instead of being sent.
                    if (o == null) {
                        return;
                    }

                    if (RigStaging.fault("dropdown-ignores-rows")) {
                        return;
                    }

                    // The choice goes to sendAt, which need not be the block whose options are
                    // listed.
                    ClientNetwork.sendToServer(new SubtitleChoiceC2SPacket(sendAt, choice));
                });
    }


    static List<UiDropdown.Option<String>> options(@Nullable SubtitleOptionsS2CPacket packet) {
        List<UiDropdown.Option<String>> out = new ArrayList<>();
        if (packet == null) {
            // Before the options arrive, offer a single row that keeps the choice on auto.

            out.add(new UiDropdown.Option<>(class_2561.method_43471("gui.soundstage.display.subtitle_track.none"), "auto"));
            return out;
        }

        // Auto names the track it currently picks.

        class_2561 resolved = class_2561.method_43471("gui.soundstage.display.subtitle_track.auto_off");
        // With no auto key, the auto row reads as off. The loop does not stop at the first match,
        // so the last option with a matching key supplies the label.
        if (packet.autoKey() != null) {
            for (SubtitleChoice.Option o : packet.options()) {
                if (o.key().equals(packet.autoKey())) {
                    resolved = class_2561.method_43470(o.label());
                }
            }
        }
        // The rows are always ordered as auto, then off, then each track under its own key.
        out.add(new UiDropdown.Option<>(class_2561.method_43469("gui.soundstage.display.subtitle_track.auto", resolved), "auto"));
        out.add(new UiDropdown.Option<>(class_2561.method_43471("gui.soundstage.display.subtitle_track.off"), "off"));
        for (SubtitleChoice.Option o : packet.options()) {
            out.add(new UiDropdown.Option<>(class_2561.method_43470(o.label()), o.key()));
        }
        return out;
    }
}
