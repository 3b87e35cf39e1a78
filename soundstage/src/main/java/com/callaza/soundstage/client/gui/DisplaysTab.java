/*
 * Runs the receiver screen's Displays tab. init adds the video switch, the subtitle-track button
 * and the preference widgets through the owning screen, while the list of linked displays is drawn
 * and hit-tested by hand. refresh runs at init and every 20 ticks, grouping the receiver's linked
 * screen positions into one Display per anchor and counting the positions it cannot read.
 * renderBackground draws the rows and recomputes maxScroll. mouseScrolled clamps against
 * maxScroll, and rowAt and mouseClicked repeat the listTop, scroll and ROW_HEIGHT arithmetic so
 * that hits match what was drawn. Fit-mode and unlink clicks send packets keyed by the display's
 * anchor.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.config.AppearanceSettings;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.network.DisplayUnlinkC2SPacket;
import com.callaza.soundstage.network.ScreenFitModeC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiSegmented;
import dev.calbevel.armalib.ui.UiSwitch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The receiver's Displays tab: the video toggle, the subtitle track, the
 * linked displays with their fit mode and an unlink control each, and your
 * own subtitle preferences pinned at the bottom.
 */
final class DisplaysTab extends ReceiverTab {
    /**
     * Vertical offsets below panelY for the video row, the subtitle-track row, the list heading
     * and the first list row.
     */
    private static final int VIDEO_Y = 32;
    private static final int SUBTITLE_TRACK_Y = 58;
    private static final int LIST_HEADING_Y = 84;
    private static final int LIST_TOP = 96;
    /**
     * Row pitch: each row background is ROW_HEIGHT - 3 = 24 pixels tall, leaving a 3-pixel gap.
     */
    private static final int ROW_HEIGHT = 27;
    /** Height of the pinned preferences panel at the bottom of the tab. */
    private static final int PREFERENCES_HEIGHT = 34;

    /**
     * Snapshot of one display taken by refresh. Its mode is copied from the anchor block entity,
     * so it changes only on the next refresh or through the immediate update in mouseClicked.
     */
    private record Display(BlockPos anchor, int widthCells, int heightCells, Direction facing, ScreenBlockEntity.FitMode mode) {
    }

    /**
     * Rebuilt in place by refresh, in the order the receiver lists its screens, because refresh
     * uses a LinkedHashMap.
     */
    private final List<Display> displays = new ArrayList<>();
    /**
     * Counts individual linked positions that were unloaded or held no screen block entity, not
     * whole displays.
     */
    private int unloadedScreens;
    /**
     * Pixel offset into the list, kept within 0..maxScroll.
     */
    private double scroll;
    /**
     * Set on each render from the row count, so mouseScrolled clamps against the value from the
     * last frame drawn.
     */
    private int maxScroll;
    /**
     * A tick counter; refresh runs whenever it reaches a multiple of 20.
     */
    private int refreshTicks;

    /** Sizes of the per-row fit toggle and unlink button. */
    private static final int FIT_WIDTH = 64;
    private static final int UNLINK_WIDTH = 16;
    private static final int CONTROL_HEIGHT = 14;

    DisplaysTab(AudioPlayerScreen screen) {
        super(screen);
    }

    /**
     * 12 pixels in from the tab's right edge, mirroring the x + 12 left margin used for labels.
     */
    private int right() {
        return x + width - 12;
    }

    /**
     * The panel is pinned to the tab's bottom, so a shorter tab shortens the list rather than
     * moving the panel.
     */
    private int preferencesTop() {
        return y + height - PREFERENCES_HEIGHT;
    }

    private int listTop() {
        return screen.panelY() + LIST_TOP;
    }

    /**
     * Leaves a 6-pixel gap between the list clip and the preferences heading.
     */
    private int listBottom() {
        return preferencesTop() - 6;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        int top = screen.panelY();
        int right = right();

        // Filling the list here means the first render has rows instead of waiting 20 ticks for
        // tick().
        refresh();

        screen.addTabWidget(new UiSwitch(THEME,
                right - 24, top + VIDEO_Y + 5,
                Component.translatable("gui.soundstage.receiver.video"),
                () -> screen.pictureEnabled,
                () -> {
                    // The flag flips locally before the packet is sent, so the switch shows the
                    // new state at once; the action takes an empty string and 0.
                    screen.pictureEnabled = !screen.pictureEnabled;
                    screen.sendControl(SpeakerControlC2SPacket.Action.TOGGLE_PICTURE, "", 0);
                }));

        // Same widget as the Display screen.
        int choiceWidth = Math.min(150, right - (x + 12)
                - font().width(Component.translatable("gui.soundstage.display.subtitle_track")) - 10);
        BlockPos receiverPos = screen.pos;
        // The receiver's own position serves both as the supplied link and as the position
        // argument. The width is min(150, space minus label minus 10), as in DisplayScreen.
        screen.addTabWidget(SubtitleChoiceButton.create(THEME,
                right - choiceWidth, top + SUBTITLE_TRACK_Y - 3,
                choiceWidth,
                () -> receiverPos, receiverPos));

        // Your own viewing preferences.
        int prefTop = preferencesTop() + 14;
        // Placed just right of the subtitles label: 12-pixel margin + label width + 8; for
        // example, a 50-pixel label puts it at x + 70.
        screen.addTabWidget(new UiSwitch(THEME,
               x + 12 + font().width(Component.translatable("gui.soundstage.receiver.subtitles")) + 8,
                prefTop, Component.translatable("gui.soundstage.receiver.subtitles"),
                SoundstageAppearance::showSubtitles,
                () -> SoundstageAppearance.setShowSubtitles(!SoundstageAppearance.showSubtitles())));
        var sizes = List.of(
                Component.translatable("gui.soundstage.display.subtitle_size.small"),
                Component.translatable("gui.soundstage.display.subtitle_size.medium"),
                Component.translatable("gui.soundstage.display.subtitle_size.large"));
        int sizeWidth = UiSegmented.widthFor(sizes, 6);
        // prefTop - 1 raises the 15-pixel control by one pixel relative to the switch row.
        screen.addTabWidget(new UiSegmented(THEME, right - sizeWidth, prefTop - 1,
                sizeWidth, 15, Component.translatable("gui.soundstage.receiver.subtitle_size"),
                sizes, () -> SoundstageAppearance.subtitleSize().ordinal(),
                index -> SoundstageAppearance.setSubtitleSize(
                        AppearanceSettings.SubtitleSize.values()[index])));
    }

    @Override
    void tick() {
        // The pre-increment makes the first refresh from tick() happen on the 20th call; init has
        // already refreshed once.
        if (++refreshTicks % 20 == 0) {
            refresh();
        }
    }

    /**
     * Rebuilds the list of the receiver's displays, one entry per display
     * anchor, and counts linked screens that are not loaded.
     */
    private void refresh() {
        // Cleared first, so a missing level or receiver leaves an empty list and a zero count.
        displays.clear();
        unloadedScreens = 0;
        ClientLevel level = Minecraft.getInstance().level;
        // The client must hold a ReceiverBlockEntity at screen.pos; otherwise the tab shows no
        // displays.
        if (level == null || !(level.getBlockEntity(screen.pos) instanceof ReceiverBlockEntity receiver)) {
            return;
        }

        // Screens are linked one by one but listed per display, so a wall
        // several screens wide and tall is still one item here.
        Map<BlockPos, Display> byAnchor = new LinkedHashMap<>();
        // Positions already claimed by a display found earlier, so other members of the same wall
        // skip the layout search.
        Set<BlockPos> covered = new HashSet<>();
        for (BlockPos member : receiver.getScreens()) {
            if (covered.contains(member)) {
                continue;
            }
            // Each unreadable position adds one; these cannot be grouped because no layout can be
            // found for them.
            if (!level.isLoaded(member) || !(level.getBlockEntity(member) instanceof ScreenBlockEntity screenBlock)) {
                unloadedScreens++;
                continue;
            }
            Direction facing = screenBlock.getBlockState().getValue(ScreenBlock.FACING);
            DisplayLayout layout = ScreenBlockEntity.findDisplay(level, member, facing);
            // Marks every member position of this display as covered.
            covered.addAll(ScreenBlockEntity.memberPositions(member, facing, layout));
            BlockPos anchor = ScreenBlockEntity.anchorPosition(member, facing, layout);
            // computeIfAbsent keeps the first entry per anchor, so members that resolve to the
            // same anchor make one row. The lambda takes layout and facing from the current
            // member, and the mode falls back to FIT when the anchor holds no screen block entity.
            byAnchor.computeIfAbsent(anchor, key -> {
                BlockEntity be = level.getBlockEntity(key);
                var mode = be instanceof ScreenBlockEntity s ? s.getFitMode() : ScreenBlockEntity.FitMode.FIT;
                return new Display(key, layout.widthCells(), layout.heightCells(), facing, mode);
            });
        }
        displays.addAll(byAnchor.values());
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        Font font = font();
        int left = x + 12;
        int right = right();

        g.text(font, Component.translatable("gui.soundstage.receiver.video"),
                left, top + VIDEO_Y + 1, THEME.text());
        // The hint wraps to the width left of the switch, which is 24 pixels wide with a 10-pixel
        // gap before it.
        paragraph(g, Component.translatable("gui.soundstage.receiver.video_hint"),
                left, top + VIDEO_Y + 13, right - 24 - 10 - left, 1, THEME.dim());
        g.text(font, Component.translatable("gui.soundstage.display.subtitle_track"),
                left, top + SUBTITLE_TRACK_Y + 1, THEME.text());

        // The list scrolls in pixels, so clip it - and the clip also catches
        // rows that would otherwise paint over the pinned panel below.
        heading(g, Component.translatable("gui.soundstage.receiver.linked_displays", displays.size()),
                left, top + LIST_HEADING_Y, right);
        int listTop = listTop();
        int listBottom = listBottom();
        // The out-of-range note takes one extra row whenever any screens are unloaded.
        int rows = displays.size() + (unloadedScreens > 0 ? 1: 0);
        // For example, 3 displays plus the note make 4 rows = 108 pixels; with a 90-pixel list
        // area maxScroll is 18, and it is 0 whenever everything fits.
        maxScroll = Math.max(0, rows * ROW_HEIGHT - (listBottom - listTop));
        // Clamped again each frame because the row count can shrink after a refresh, which would
        // otherwise leave scroll past the end.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // The clip spans x + 8 to x + width - 8, slightly wider than the x + 10 row backgrounds.
        g.enableScissor(x + 8, listTop, x + width - 8, listBottom);
        // Reached only when there are no displays and no unloaded screens.
        if (rows == 0) {
            g.text(font, Component.translatable("gui.soundstage.receiver.no_displays"),
                    left, listTop + 4, THEME.dim());
        }
        int index = 0;
        for (Display display : displays) {
            // scroll is truncated to whole pixels here, the same way rowAt and mouseClicked
            // truncate it, so hits match the drawn rows.
            int rowTop = listTop - (int) scroll + index++ * ROW_HEIGHT;
            UiDraw.roundRect(g, x + 10, rowTop, width - 20, ROW_HEIGHT - 3, 4, THEME.surface());
            UiDraw.icon(g, UiIcon.DISPLAY, left + 2, rowTop + 5, 14, THEME.muted());
            g.text(font, Component.translatable("gui.soundstage.receiver.display_size",
                    display.widthCells(), display.heightCells()), left + 22, rowTop + 4, THEME.text());
            // Where it is, so displays of the same size can be told apart.
            g.text(font, Component.translatable("gui.soundstage.receiver.display_where",
                            Component.translatable("gui.soundstage.receiver.facing." + display.facing().getSerializedName()),
                            display.anchor().getX(), display.anchor().getY(), display.anchor().getZ()),
                    left + 22, rowTop + 14, THEME.dim());
            drawFit(g, display, rowTop, mouseX, mouseY);
            // The unlink button is right-aligned to right(), sharing the row's 5-pixel control
            // inset with the fit toggle.
            int unlinkX = right - UNLINK_WIDTH;
            int controlTop = rowTop + 5;
            boolean hot = inside(mouseX, mouseY, unlinkX, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT);
            if (hot) {
                UiDraw.roundRect(g, unlinkX, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT, 3, 0x33FFFFFF);
            }
            UiDraw.iconCentred(g, UiIcon.CLOSE, unlinkX + UNLINK_WIDTH / 2d,
                    controlTop + CONTROL_HEIGHT / 2d, 9, hot ? THEME.danger(): THEME.muted());
        }
        if (unloadedScreens > 0) {
            // The note takes the row slot after the last display.
            int rowTop = listTop - (int) scroll + displays.size() * ROW_HEIGHT;
            g.text(font, Component.translatable("gui.soundstage.receiver.displays_out_of_range", unloadedScreens),
                    left, rowTop + 8, THEME.dim());
        }
        g.disableScissor();

        int prefTop = preferencesTop();
        heading(g, Component.translatable("gui.soundstage.display.your_preferences"), left, prefTop, right);
        g.text(font, Component.translatable("gui.soundstage.receiver.subtitles"), left, prefTop + 17, THEME.text());
        Component size = Component.translatable("gui.soundstage.receiver.subtitle_size");
        // Same list as the widget was built with, so the label sits just left of it.
        List<Component> sizes = List.of(
                Component.translatable("gui.soundstage.display.subtitle_size.small"),
                Component.translatable("gui.soundstage.display.subtitle_size.medium"),
                Component.translatable("gui.soundstage.display.subtitle_size.large"));
        // Right-aligns the label 6 pixels left of the size control, which init places at right
        // minus widthFor(sizes, 6).
        g.text(font, size, right - UiSegmented.widthFor(sizes, 6) - 6 - font.width(size),
                prefTop + 17, THEME.muted());
    }

    /** The two-cell fit/fill toggle drawn on a row. */
    private void drawFit(UiGraphics g, Display display, int rowTop, int mouseX, int mouseY) {
        int left = fitX();
        int top = rowTop + 5;
        UiDraw.roundRect(g, left, top, FIT_WIDTH, CONTROL_HEIGHT, 3.5, THEME.panel());
        // Inside a 1-pixel inset each side, each cell is (64 - 2) / 2 = 31 pixels wide, starting
        // at left + 1 and left + 32.
        double cell = (FIT_WIDTH - 2) / 2.0;
        Font font = font();
        for (int i = 0; i < 2; i++) {
            // Only the first two FitMode constants are drawn, and the index i is their ordinal, as
            // in mouseClicked.
            var mode = ScreenBlockEntity.FitMode.values()[i];
            double cellLeft = left + 1 + cell * i;
            boolean chosen = display.mode() == mode;
            // The chosen cell never shows hover highlighting.
            boolean hot = !chosen && inside(mouseX, mouseY, cellLeft, top, cell, CONTROL_HEIGHT);
            if (chosen) {
                UiDraw.roundRect(g, cellLeft, top + 1, cell, CONTROL_HEIGHT - 2, 2.5, THEME.surfaceRaised());
            } else if (hot) {
                UiDraw.roundRect(g, cellLeft, top + 1, cell, CONTROL_HEIGHT - 2, 2.5, 0x22FFFFFF);
            }
            Component label = Component.translatable(mode == ScreenBlockEntity.FitMode.FILL
                    ? "gui.soundstage.display.picture.fill"
                    : "gui.soundstage.display.picture.fit");
            // Centres the label in its cell; for example, a 20-pixel label in a cell starting at
            // 101 gives round(101 + 5.5) = 107.
            g.text(font, label, (int) Math.round(cellLeft + (cell - font.width(label)) / 2.0), top + 3,
                    chosen ? THEME.text(): hot ? 0xFFC9D3DC : THEME.muted());
        }
    }

    private int fitX() {
        // The fit toggle sits 6 pixels left of the unlink button.
        return right() - UNLINK_WIDTH - 6 - FIT_WIDTH;
    }

    @Override
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            return;
        }
        // The same offset as renderBackground, so the tooltip area matches the drawn button.
        int controlTop = listTop() - (int) scroll + row * ROW_HEIGHT + 5;
        if (inside(mouseX, mouseY, right() - UNLINK_WIDTH, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT)) {
            screen.tooltip(g, Component.translatable("gui.soundstage.receiver.unlink_display"), mouseX, mouseY);
        }
    }

    /** The row under the pointer, or -1 when it is off the list. */
    private int rowAt(double mouseX, double mouseY) {
        int listTop = listTop();
        // A pointer outside the clipped list height or the row backgrounds' horizontal span is on
        // no row.
        if (mouseY < listTop || mouseY >= listBottom() || mouseX < x + 10 || mouseX >= x + width - 10) {
            return -1;
        }
        // For example, a pointer 40 pixels below listTop with scroll 14 gives (40 + 14) / 27 = 2,
        // the third row.
        int row = (int) ((mouseY - listTop + scroll) / ROW_HEIGHT);
        // The out-of-range note row and empty space below the last display both give -1.
        return row >= 0 && row < displays.size() ? row: -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            return false;
        }
        Display display = displays.get(row);
        int controlTop = listTop() - (int) scroll + row * ROW_HEIGHT + 5;
        // Unlink sends the anchor position. The row is not removed here; it stays until a refresh
        // no longer finds that display.
        if (inside(mouseX, mouseY, right() - UNLINK_WIDTH, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT)) {
            ClientNetwork.sendToServer(new DisplayUnlinkC2SPacket(display.anchor()));
            playClick();
            return true;
        }
        double cell = (FIT_WIDTH - 2) / 2.0;
        for (int i = 0; i < 2; i++) {
            var mode = ScreenBlockEntity.FitMode.values()[i];
            // A click on the cell that is already chosen is skipped, so no packet is sent for it.
            if (!inside(mouseX, mouseY, fitX() + 1 + cell * i, controlTop, cell, CONTROL_HEIGHT)
                    || display.mode() == mode) {
                continue;
            }
            // Show the change at once instead of waiting for the next refresh.
            ClientNetwork.sendToServer(new ScreenFitModeC2SPacket(display.anchor(), mode.ordinal()));
            // The record is immutable, so a copy with only the mode changed replaces the row.
            displays.set(row, new Display(display.anchor(), display.widthCells(), display.heightCells(),
                    display.facing(), mode));
            playClick();
            return true;
        }
        // A click anywhere else on a row still returns true, reporting the event as handled.
        return true;
    }

    private static void playClick() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        // The bottom test uses >, unlike rowAt's >=, so the listBottom line itself still scrolls.
        if (mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        // Each wheel step moves one row: a scrollY of 1 lowers scroll by 27 pixels, and the result
        // is kept within 0..maxScroll from the last render.
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * ROW_HEIGHT));
        return true;
    }
}
