/*
 * Builds the settings screen for a single screen block: build() places the widgets, and
 * drawContent() draws the summary lines and the labels beside them each frame. Widgets and labels
 * share two row origins, preferencesY and displayY, both offset from bodyY, so each label lines up
 * with its control. Subtitle preferences are written straight to SoundstageAppearance on the
 * client. Fit mode and unlink are sent to the server as packets carrying this block's position.
 * The fitMode field holds the screen's own copy of the display's fit mode, read from the anchor
 * part in build() and replaced on each click.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.config.AppearanceSettings;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.network.DisplayUnlinkC2SPacket;
import com.callaza.soundstage.network.ScreenFitModeC2SPacket;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiSegmented;
import dev.calbevel.armalib.ui.UiSwitch;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;

/** Controls for the display a screen block belongs to. */
public class DisplayScreen extends UiScreen {
    static final Theme THEME = ScreenTheme.THEME;

    private final ScreenBlockEntity screen;
    /**
     * Read back by the picture control's getter, so it must be set before that widget first draws;
     * build() sets it before adding any widget.
     */
    private ScreenBlockEntity.FitMode fitMode;

    public DisplayScreen(ScreenBlockEntity screen) {
        super(class_2561.method_43471("gui.soundstage.display"),
                UiIcon.DISPLAY, THEME, null, 280, 198);
        this.screen = screen;
    }

    private int preferencesY() {
        // Leaves room above for the two summary lines drawn at bodyY and bodyY + 11.
        return bodyY() + 26;
    }

    private int displayY() {
        // Sits 50 below preferencesY, below the preference heading and its two rows at offsets 16
        // and 34.
        return bodyY() + 76;
    }

    @Override
    protected void build() {
        // The facing comes from the block state and is needed to find which display this part
        // belongs to.
        class_2350 facing = screen.method_11010().method_11654(ScreenBlock.FACING);
        fitMode = readAnchorFitMode(facing);

        // The toggle flips the client-wide flag by writing the inverse of its current value.
        method_37063(new UiSwitch(THEME, right() - 24, preferencesY() + 13,
                class_2561.method_43471("gui.soundstage.receiver.subtitles"),
                SoundstageAppearance::showSubtitles,
                () -> SoundstageAppearance.setShowSubtitles(!SoundstageAppearance.showSubtitles())));

        List<class_2561> sizes = List.of(
                class_2561.method_43471("gui.soundstage.display.subtitle_size.small"),
                class_2561.method_43471("gui.soundstage.display.subtitle_size.medium"),
                class_2561.method_43471("gui.soundstage.display.subtitle_size.large"));
        int sizeWidth = UiSegmented.widthFor(sizes, 6);
        // The selected index is used directly as a SubtitleSize ordinal, so the small, medium,
        // large order of the labels must match the enum order.
        method_37063(new UiSegmented(THEME, right() - sizeWidth, preferencesY() + 30,
                sizeWidth, 15, class_2561.method_43471("gui.soundstage.receiver.subtitle_size"), sizes,
                () -> SoundstageAppearance.subtitleSize().ordinal(),
                idx -> SoundstageAppearance.setSubtitleSize(AppearanceSettings.SubtitleSize.values()[idx])));

        List<class_2561> modes = List.of(
                class_2561.method_43471("gui.soundstage.display.picture.fit"),
                class_2561.method_43471("gui.soundstage.display.picture.fill"));
        int modeWidth = UiSegmented.widthFor(modes, 8);
        // The same ordinal coupling applies to FitMode: the fit label is index 0 and the fill
        // label is index 1.
        method_37063(new UiSegmented(THEME, right() - modeWidth, displayY() + 12,
                modeWidth, 15, class_2561.method_43471("gui.soundstage.receiver.picture"), modes,
                () -> fitMode.ordinal(),
                idx -> {
                    // The local copy is set before sending, so the control shows the new choice at
                    // once; the packet carries this part's position, not the anchor's.
                    fitMode = ScreenBlockEntity.FitMode.values()[idx];
                    ClientNetwork.sendToServer(
                            new ScreenFitModeC2SPacket(screen.method_11016(), fitMode.ordinal()));
                }));

        // The subtitle track chooser for this display.
        int choiceWidth = Math.min(150, right() - left()
                - field_22793.method_27525(class_2561.method_43471("gui.soundstage.display.subtitle_track")) - 10);
        // The chooser gets the receiver position as a supplier, so it reads the link as it stands
        // when used rather than a fixed copy.
        method_37063(SubtitleChoiceButton.create(THEME, right() - choiceWidth, displayY() + 32,
                choiceWidth, screen::getReceiverPos, screen.method_11016()));

        // Whether the unlink button exists is decided from the link state at the moment the
        // widgets are built.
        if (screen.getReceiverPos() != null) {
            class_2561 unlink = class_2561.method_43471("gui.soundstage.display.unlink");
            int w = UiButton.widthFor(unlink, true, 9, 8);
            class_2338 at = screen.method_11016();
            method_37063(new UiButton(THEME, right() - w, displayY() + 56, w, 17,
                    UiButton.Look.PILL, () -> {
                        ClientNetwork.sendToServer(new DisplayUnlinkC2SPacket(at));
                        // After the unlink packet goes out, the screen closes.
                        method_25419();
                    })
                    .icon(UiIcon.CLOSE).iconSize(9).label(unlink).accent(THEME.danger()));
        }
    }

    /** The anchor part owns the shared fit mode, so even an off-anchor part edits the same value. */
    private ScreenBlockEntity.FitMode readAnchorFitMode(class_2350 facing) {
        // Without a level the method falls back to FIT. It also falls back to FIT when the anchor
        // position does not hold a ScreenBlockEntity, for example when that part is not loaded.
        class_1937 level = screen.method_10997();
        if (level == null) return ScreenBlockEntity.FitMode.FIT;
        DisplayLayout layout = ScreenBlockEntity.findDisplay(level, screen.method_11016(), facing);
        class_2338 anchor = ScreenBlockEntity.anchorPosition(screen.method_11016(), facing, layout);
        return level.method_8321(anchor) instanceof ScreenBlockEntity anchorScreen
                ? anchorScreen.getFitMode()
                : ScreenBlockEntity.FitMode.FIT;
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        class_2350 facing = screen.method_11010().method_11654(ScreenBlock.FACING);
        // With no level the layout stays null, and the size line then reads 1 by 1.
        DisplayLayout layout = screen.method_10997() == null ? null
                : ScreenBlockEntity.findDisplay(screen.method_10997(), screen.method_11016(), facing);

        class_2561 size = class_2561.method_43469("gui.soundstage.receiver.display_size",
                layout == null ? 1 : layout.widthCells(),
                layout == null ? 1 : layout.heightCells());
        g.text(field_22793, size, left(), bodyY(), THEME.text());
        class_2338 receiverPos = screen.getReceiverPos();
        class_2561 link = receiverPos == null
                ? class_2561.method_43471("gui.soundstage.display.not_linked")
                : class_2561.method_43469("gui.soundstage.display.linked_to",
                        receiverPos.method_10263(), receiverPos.method_10264(), receiverPos.method_10260());
        g.text(field_22793, link, left(), bodyY() + 11, THEME.dim());

        // Labels sit at offsets 16 and 34, a few pixels below the widgets at 13 and 30, so the
        // text centres against the taller controls.
        heading(g, class_2561.method_43471("gui.soundstage.display.your_preferences"), left(), preferencesY(), right());
        g.text(field_22793, class_2561.method_43471("gui.soundstage.receiver.subtitles"),
                left(), preferencesY() + 16, THEME.text());
        g.text(field_22793, class_2561.method_43471("gui.soundstage.receiver.subtitle_size"),
                left(), preferencesY() + 34, THEME.text());

        heading(g, class_2561.method_43471("gui.soundstage.display.this_display"), left(), displayY(), right());
        g.text(field_22793, class_2561.method_43471("gui.soundstage.receiver.picture"),
                left(), displayY() + 16, THEME.text());
        g.text(field_22793, class_2561.method_43471("gui.soundstage.display.subtitle_track"),
                left(), displayY() + 36, THEME.text());
        // This hint follows the live link state, beside the unlink button placed at displayY() +
        // 56.
        if (receiverPos != null) {
            g.text(field_22793, class_2561.method_43471("gui.soundstage.receiver.unlink_hint"),
                    left(), displayY() + 61, THEME.dim());
        }
    }
}
