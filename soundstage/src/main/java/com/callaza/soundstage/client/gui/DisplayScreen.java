/*
 * Builds a small settings screen for one clicked screen block. build() reads the display's fit
 * mode once from the anchor block entity and adds the widgets. The subtitle switch and size
 * control read and write the client-side SoundstageAppearance settings directly. Fit-mode changes
 * and unlinking are sent to the server as packets carrying this block's position. drawContent
 * repaints the labels every frame using the same preferencesY and displayY offsets as build, so
 * the text lines up with the controls.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * The small Display settings screen, opened by clicking a screen block: your
 * own subtitle preferences, plus this display's picture fit, subtitle track
 * and receiver link.
 */
public class DisplayScreen extends UiScreen {
    static final Theme THEME = ScreenTheme.THEME;

    /**
     * The clicked block entity; it supplies the position, facing, level and receiver link for
     * every widget and label here.
     */
    private final ScreenBlockEntity screen;
    /**
     * Local copy of the display's fit mode. It is set from the anchor in build and overwritten
     * when a segment is picked, so the segmented control shows the new choice without reading the
     * anchor again.
     */
    private ScreenBlockEntity.FitMode fitMode;

    public DisplayScreen(ScreenBlockEntity screen) {
        super(Component.translatable("gui.soundstage.display"), UiIcon.DISPLAY, THEME, null, 280, 198);
        this.screen = screen;
    }

    /**
     * 26 pixels below the body top leaves room for the size line at bodyY and the link line at
     * bodyY + 11.
     */
    private int preferencesY() {
        return bodyY() + 26;
    }

    /**
     * 50 pixels below preferencesY, so the preference rows at +13 and +30 fit between the two
     * headings.
     */
    private int displayY() {
        return bodyY() + 76;
    }

    @Override
    protected void build() {
        // The facing is passed on because findDisplay and anchorPosition take it together with the
        // position.
        Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
        // This is read on each build, not each frame, so only the setter lambda below changes it
        // while the screen is built.
        fitMode = readAnchorFitMode(facing);

        // Your preferences.
        addRenderableWidget(new UiSwitch(THEME, right() - 24, preferencesY() + 13,
                Component.translatable("gui.soundstage.receiver.subtitles"),
                SoundstageAppearance::showSubtitles,
                () -> SoundstageAppearance.setShowSubtitles(!SoundstageAppearance.showSubtitles())));
        // The order must match the SubtitleSize constants: the shown index is the current ordinal,
        // and a clicked index is mapped back through values()[index].
        var sizes = java.util.List.of(
                Component.translatable("gui.soundstage.display.subtitle_size.small"),
                Component.translatable("gui.soundstage.display.subtitle_size.medium"),
                Component.translatable("gui.soundstage.display.subtitle_size.large"));
        // The width comes from the labels, and starting the control at right() minus that width
        // right-aligns it.
        int sizeWidth = UiSegmented.widthFor(sizes, 6);
        addRenderableWidget(new UiSegmented(THEME, right() - sizeWidth, preferencesY() + 30,
                sizeWidth, 15, Component.translatable("gui.soundstage.receiver.subtitle_size"),
                sizes, () -> SoundstageAppearance.subtitleSize().ordinal(),
                index -> SoundstageAppearance.setSubtitleSize(
                        AppearanceSettings.SubtitleSize.values()[index])));

        // This display: picture fit, and its subtitle track choice.
        var modes = java.util.List.of(
                Component.translatable("gui.soundstage.display.picture.fit"),
                Component.translatable("gui.soundstage.display.picture.fill"));
        // Index 0 is fit and 1 is fill, matching the FitMode ordinals that the getter and setter
        // below rely on.
        int modeWidth = UiSegmented.widthFor(modes, 8);
        addRenderableWidget(new UiSegmented(THEME, right() - modeWidth, displayY() + 12,
                modeWidth, 15, Component.translatable("gui.soundstage.receiver.picture"),
                modes, () -> fitMode.ordinal(), index -> {
                    // The field is updated before sending so the getter lambda shows the choice at
                    // once.
                    fitMode = ScreenBlockEntity.FitMode.values()[index];
                    ClientNetwork.sendToServer(new ScreenFitModeC2SPacket(screen.getBlockPos(), fitMode.ordinal()));
                }));

        // Same widget as the Receiver screen's Displays tab.
        int choiceWidth = Math.min(150, right() - left() - font.width(Component.translatable("gui.soundstage.display.subtitle_track")) - 10);
        // The width is capped at 150 and otherwise shrinks to leave the label plus a 10-pixel gap;
        // for example, a 200-pixel body with an 80-pixel label gives min(150, 110) = 110. The
        // receiver position is passed as a method reference rather than a value.
        addRenderableWidget(SubtitleChoiceButton.create(THEME, right() - choiceWidth, displayY() + 32,
                choiceWidth, screen::getReceiverPos, screen.getBlockPos()));

        // Unlinking is only offered while the screen is linked to a receiver.
        if (screen.getReceiverPos() != null) {
            Component unlink = Component.translatable("gui.soundstage.display.unlink");
            int w = UiButton.widthFor(unlink, true, 9, 8);
            // The position is captured once so the click handler does not go back to the block
            // entity.
            BlockPos at = screen.getBlockPos();
            addRenderableWidget(new UiButton(THEME, right() - w, displayY() + 56, w, 17,
                    UiButton.Look.PILL, () -> {
                        ClientNetwork.sendToServer(new DisplayUnlinkC2SPacket(at));
                        // The screen closes right after the request, so the link line and unlink
                        // button are not left on view after unlinking.
                        onClose();
                    })
                    .icon(UiIcon.CLOSE).iconSize(9)
                    .label(unlink)
                    .accent(THEME.danger()));
        }
    }

    /**
     * The fit mode of the display this screen belongs to, read from the
     * display's anchor. Falls back to FIT when the level or anchor is missing.
     */
    private ScreenBlockEntity.FitMode readAnchorFitMode(Direction facing) {
        // With no level there are no neighbouring blocks to inspect, so FIT is the default.
        Level level = screen.getLevel();
        if (level == null) {
            return ScreenBlockEntity.FitMode.FIT;
        }
        // findDisplay works out the layout that contains this block, and anchorPosition turns it
        // into the single position whose block entity holds the display's fit mode.
        DisplayLayout layout = ScreenBlockEntity.findDisplay(level, screen.getBlockPos(), facing);
        BlockPos anchorPos = ScreenBlockEntity.anchorPosition(screen.getBlockPos(), facing, layout);
        // A null block entity or one of another type at the anchor falls through to FIT.
        if (level.getBlockEntity(anchorPos) instanceof ScreenBlockEntity anchor) {
            return anchor.getFitMode();
        }
        return ScreenBlockEntity.FitMode.FIT;
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
        // The layout is recomputed every frame, so the size line follows blocks added or removed
        // while the screen is open; with no level it shows 1 by 1.
        DisplayLayout layout = screen.getLevel() == null
                ? null
                : ScreenBlockEntity.findDisplay(screen.getLevel(), screen.getBlockPos(), facing);
        Component size = Component.translatable("gui.soundstage.receiver.display_size",
                layout == null ? 1: layout.widthCells(),
                layout == null ? 1: layout.heightCells());
        g.text(font, size, left(), bodyY(), THEME.text());

        BlockPos receiverPos = screen.getReceiverPos();
        // The linked_to text gets the receiver's x, y and z as three separate arguments.
        Component link = receiverPos == null
                ? Component.translatable("gui.soundstage.display.not_linked")
                : Component.translatable("gui.soundstage.display.linked_to",
                receiverPos.getX(), receiverPos.getY(), receiverPos.getZ());
        g.text(font, link, left(), bodyY() + 11, THEME.dim());

        heading(g, Component.translatable("gui.soundstage.display.your_preferences"), left(), preferencesY(), right());
        g.text(font, Component.translatable("gui.soundstage.receiver.subtitles"), left(), preferencesY() + 16, THEME.text());
        g.text(font, Component.translatable("gui.soundstage.receiver.subtitle_size"), left(), preferencesY() + 34, THEME.text());

        heading(g, Component.translatable("gui.soundstage.display.this_display"), left(), displayY(), right());
        g.text(font, Component.translatable("gui.soundstage.receiver.picture"), left(), displayY() + 16, THEME.text());
        g.text(font, Component.translatable("gui.soundstage.display.subtitle_track"), left(), displayY() + 36, THEME.text());
        // The hint is shown only when the unlink button exists; it sits at +61, level with the
        // button placed at +56.
        if (receiverPos != null) {
            g.text(font, Component.translatable("gui.soundstage.receiver.unlink_hint"), left(), displayY() + 61, THEME.dim());
        }
    }
}
