/*
 * Receiver tab that lists the displays linked to a receiver, above a video switch, a subtitle
 * track chooser and the client's subtitle preferences. refresh() rebuilds the displays list from
 * the receiver block entity in the client level, once in init and then every 20 ticks. It folds
 * the receiver's screen parts into one Display per anchor and counts the parts that cannot be
 * read. renderBackground draws a clipped, scrolling list where each row has a hand-drawn fit/fill
 * pair and an unlink button, and it recomputes maxScroll. rowAt, mouseClicked and renderForeground
 * rebuild the same row geometry from scroll and ROW_HEIGHT, so clicks and tooltips hit the
 * rectangles that were drawn. Each click sends a packet carrying the display's anchor position.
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

import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_638;

/**
 * This receiver's linked displays, each with its own fit mode and an unlink control, together
 * with the video toggle, the subtitle track chooser and the subtitle preferences.
 */
final class DisplaysTab extends ReceiverTab {
    /**
     * These are vertical offsets from screen.panelY(); the list begins 12 below its heading (84 to
     * 96).
     */
    private static final int VIDEO_Y = 32;
    private static final int SUBTITLE_TRACK_Y = 58;
    private static final int LIST_HEADING_Y = 84;
    private static final int LIST_TOP = 96;
    /**
     * Rows are drawn 3 shorter than this, 24 pixels, which leaves a 3-pixel gap between
     * neighbouring rows.
     */
    private static final int ROW_HEIGHT = 27;

    /** Room at the bottom of the tab kept for your preferences. */
    private static final int PREFERENCES_HEIGHT = 34;
    /**
     * After a 1-pixel inset on each side, the 64 pixels split into two cells of 31, one for fit
     * and one for fill.
     */
    private static final int FIT_WIDTH = 64;
    private static final int UNLINK_WIDTH = 16;
    private static final int CONTROL_HEIGHT = 14;

    /**
     * A snapshot of one display taken in refresh(); mode can only change locally through a click,
     * otherwise it waits for the next refresh.
     */
    private record Display(class_2338 anchor, int widthCells, int heightCells, class_2350 facing,
                           ScreenBlockEntity.FitMode mode) {
    }

    private final List<Display> displays = new ArrayList<>();
    /**
     * Counts receiver entries that fail the level's loaded check or do not hold a
     * ScreenBlockEntity; each such entry counts once.
     */
    private int unloadedScreens;

    /**
     * The scroll offset is in pixels, kept between 0 and maxScroll. maxScroll is recomputed on
     * every background render from the row count.
     */
    private double scroll;
    private int maxScroll;
    private int refreshTicks;

    DisplaysTab(AudioPlayerScreen screen) {
        super(screen);
    }

    /** Right edge of the controls, 12 in from the panel edge. */
    private int right() {
        return x + width - 12;
    }

    private int preferencesTop() {
        // The top of the preferences area is 34 above the tab's bottom edge; the list stops 6
        // pixels above it.
        return y + height - PREFERENCES_HEIGHT;
    }

    private int listTop() {
        return screen.panelY() + LIST_TOP;
    }

    private int listBottom() {
        return preferencesTop() - 6;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        int top = screen.panelY();
        int right = right();

        // Filling the list before any widget is added means the first frame already shows the
        // displays.
        refresh();

        // Video toggle for this receiver.
        screen.addTabWidget(new UiSwitch(THEME, right - 24, top + VIDEO_Y + 5,
                class_2561.method_43471("gui.soundstage.receiver.video"),
                () -> screen.pictureEnabled,
                () -> {
                    // The local flag flips at once so the switch redraws in its new state; the
                    // server is told through the TOGGLE_PICTURE control action.
                    screen.pictureEnabled = !screen.pictureEnabled;
                    screen.sendControl(SpeakerControlC2SPacket.Action.TOGGLE_PICTURE, "", 0);
                }));

        // Subtitle track chooser for this receiver.
        int choiceWidth = Math.min(150,
                right - (x + 12) - font().method_27525(class_2561.method_43471("gui.soundstage.display.subtitle_track")) - 10);
        // The receiver position is captured once and is both the supplier's constant value and the
        // chooser's key.
        class_2338 receiverPos = screen.pos;
        screen.addTabWidget(SubtitleChoiceButton.create(THEME, right - choiceWidth, top + SUBTITLE_TRACK_Y - 3,
                choiceWidth, () -> receiverPos, receiverPos));

        // Client-side subtitle preferences in the bottom rows.
        int prefTop = preferencesTop() + 14;
        // Unlike the right-aligned controls, this switch sits 8 pixels after its label, which
        // starts 12 pixels in from the tab edge.
        screen.addTabWidget(new UiSwitch(THEME,
                x + 12 + font().method_27525(class_2561.method_43471("gui.soundstage.receiver.subtitles")) + 8,
                prefTop,
                class_2561.method_43471("gui.soundstage.receiver.subtitles"),
                SoundstageAppearance::showSubtitles,
                () -> SoundstageAppearance.setShowSubtitles(!SoundstageAppearance.showSubtitles())));

        List<class_2561> sizes = List.of(
                class_2561.method_43471("gui.soundstage.display.subtitle_size.small"),
                class_2561.method_43471("gui.soundstage.display.subtitle_size.medium"),
                class_2561.method_43471("gui.soundstage.display.subtitle_size.large"));
        int sizeWidth = UiSegmented.widthFor(sizes, 6);
        screen.addTabWidget(new UiSegmented(THEME, right - sizeWidth, prefTop - 1, sizeWidth, 15,
                class_2561.method_43471("gui.soundstage.receiver.subtitle_size"), sizes,
                () -> SoundstageAppearance.subtitleSize().ordinal(),
                idx -> SoundstageAppearance.setSubtitleSize(AppearanceSettings.SubtitleSize.values()[idx])));
    }

    @Override
    void tick() {
        // Re-scan the linked displays about once a second.
        if (++refreshTicks % 20 == 0) {
            // A full rebuild replaces any local fit-mode edits with whatever the anchors now
            // report.
            refresh();
        }
    }

    private void refresh() {
        displays.clear();
        unloadedScreens = 0;
        class_638 level = class_310.method_1551().field_1687;
        // With no level or no receiver at the position, the list stays empty and the count stays
        // zero, so the tab shows its empty message.
        if (level == null
                || !(level.method_8321(screen.pos) instanceof ReceiverBlockEntity receiver)) {
            return;
        }
        // A LinkedHashMap keeps rows in the order their first part appears in the receiver's list.
        // covered lets the loop skip later parts of a display it has already handled.
        Map<class_2338, Display> byAnchor = new LinkedHashMap<>();
        Set<class_2338> covered = new HashSet<>();
        for (class_2338 member : receiver.getScreens()) {
            if (covered.contains(member)) continue;
            if (!level.method_8477(member)
                    || !(level.method_8321(member) instanceof ScreenBlockEntity screenBlock)) {
                unloadedScreens++;
                continue;
            }
            class_2350 facing = screenBlock.method_11010().method_11654(ScreenBlock.FACING);
            DisplayLayout layout = ScreenBlockEntity.findDisplay(level, member, facing);
            // Every part of this display is marked covered. Example: with all four parts of a 2 by
            // 2 display linked, the first part visited covers the other three, giving one row.
            covered.addAll(ScreenBlockEntity.memberPositions(member, facing, layout));
            class_2338 anchor = ScreenBlockEntity.anchorPosition(member, facing, layout);
            // computeIfAbsent still merges parts that reach the same anchor without having been
            // covered, so a display never gets two rows.
            byAnchor.computeIfAbsent(anchor, key -> {
                // The anchor owns the fit mode, so one value stands for the whole surface.
                class_2586 be = level.method_8321(key);
                ScreenBlockEntity.FitMode mode = be instanceof ScreenBlockEntity anchorScreen
                        ? anchorScreen.getFitMode() : ScreenBlockEntity.FitMode.FIT;
                // The size comes from the layout found for the member that first reached this
                // anchor.
                return new Display(key, layout.widthCells(), layout.heightCells(), facing, mode);
            });
        }
        displays.addAll(byAnchor.values());
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        class_327 font = font();
        int left = x + 12;
        int right = right();

        g.text(font, class_2561.method_43471("gui.soundstage.receiver.video"),
                left, top + VIDEO_Y + 1, THEME.text());
        paragraph(g, class_2561.method_43471("gui.soundstage.receiver.video_hint"),
                left, top + VIDEO_Y + 13, right - 24 - 10 - left, 1, THEME.dim());

        g.text(font, class_2561.method_43471("gui.soundstage.display.subtitle_track"),
                left, top + SUBTITLE_TRACK_Y + 1, THEME.text());

        heading(g, class_2561.method_43469("gui.soundstage.receiver.linked_displays", displays.size()),
                left, top + LIST_HEADING_Y, right);
        int listTop = listTop();
        int listBottom = listBottom();
        // Scrollable list; one extra row reports screens that are out of range.
        int rows = displays.size() + (unloadedScreens > 0 ? 1 : 0);
        // Example: 5 rows need 135 pixels; in a 100-pixel list that gives maxScroll = 35, and when
        // everything fits it is 0.
        maxScroll = Math.max(0, rows * ROW_HEIGHT - (listBottom - listTop));
        // Re-clamping here pulls a stale offset back into range when the list shrinks after a
        // refresh.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // The scissor clips rows scrolled partly past the list edges, including the out-of-range
        // row.
        g.enableScissor(x + 8, listTop, x + width - 8, listBottom);
        // rows is 0 only when there are no displays and no unloaded parts.
        if (rows == 0) {
            g.text(font, class_2561.method_43471("gui.soundstage.receiver.no_displays"),
                    left, listTop + 4, THEME.dim());
        }
        for (int i = 0; i < displays.size(); i++) {
            Display display = displays.get(i);
            // Rows move up by the scroll offset; the same formula, plus 5, gives the control top
            // in rowAt's callers.
            int rowTop = listTop - (int) scroll + i * ROW_HEIGHT;
            UiDraw.roundRect(g, x + 10, rowTop, width - 10 * 2,
                    ROW_HEIGHT - 3, 4, THEME.surface());
            UiDraw.icon(g, UiIcon.DISPLAY, left + 2, rowTop + 5, 14, THEME.muted());
            g.text(font, class_2561.method_43469("gui.soundstage.receiver.display_size",
                            display.widthCells(), display.heightCells()),
                    left + 22, rowTop + 4, THEME.text());
            g.text(font, class_2561.method_43469("gui.soundstage.receiver.display_where",
                            class_2561.method_43471("gui.soundstage.receiver.facing."
                                    + display.facing().method_15434()),
                            display.anchor().method_10263(), display.anchor().method_10264(),
                            display.anchor().method_10260()),
                    left + 22, rowTop + 14, THEME.dim());
            drawFit(g, display, rowTop, mouseX, mouseY);
            // The unlink button sits flush with the right edge; fitX places the fit pair 6 pixels
            // to its left.
            int unlinkX = right - UNLINK_WIDTH;
            int controlTop = rowTop + 5;
            boolean hot = inside(mouseX, mouseY, unlinkX, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT);
            if (hot) UiDraw.roundRect(g, unlinkX, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT, 3, 0x33FFFFFF);
            UiDraw.iconCentred(g, UiIcon.CLOSE, unlinkX + UNLINK_WIDTH / 2.0, controlTop + CONTROL_HEIGHT / 2.0,
                    9, hot ? THEME.danger() : THEME.muted());
        }
        if (unloadedScreens > 0) {
            // This extra row comes after the display rows, and rowAt never returns it because it
            // only accepts indices below displays.size().
            int rowTop = listTop - (int) scroll + displays.size() * ROW_HEIGHT;
            g.text(font, class_2561.method_43469("gui.soundstage.receiver.displays_out_of_range", unloadedScreens),
                    left, rowTop + 8, THEME.dim());
        }
        g.disableScissor();

        int prefTop = preferencesTop();
        heading(g, class_2561.method_43471("gui.soundstage.display.your_preferences"), left, prefTop, right);
        g.text(font, class_2561.method_43471("gui.soundstage.receiver.subtitles"), left, prefTop + 17, THEME.text());
        class_2561 size = class_2561.method_43471("gui.soundstage.receiver.subtitle_size");
        List<class_2561> sizes = List.of(
                class_2561.method_43471("gui.soundstage.display.subtitle_size.small"),
                class_2561.method_43471("gui.soundstage.display.subtitle_size.medium"),
                class_2561.method_43471("gui.soundstage.display.subtitle_size.large"));
        // The size label is right-aligned against the segmented control, at its left edge minus a
        // 6-pixel gap minus the label's own width.
        g.text(font, size, right - UiSegmented.widthFor(sizes, 6) - 6 - font.method_27525(size), prefTop + 17, THEME.muted());
    }

    /** Fit/fill toggle for one display. */
    private void drawFit(UiGraphics g, Display display, int rowTop, int mouseX, int mouseY) {
        int left = fitX();
        int top = rowTop + 5;
        UiDraw.roundRect(g, left, top, FIT_WIDTH, CONTROL_HEIGHT, 3.5, THEME.panel());
        // (64 - 2) / 2 = 31 pixels per cell.
        double cell = (FIT_WIDTH - 2) / 2.0;
        class_327 font = font();
        for (int i = 0; i < 2; i++) {
            // The cells follow the ordinal order of FitMode, so index 0 and 1 must be the fit and
            // fill modes.
            ScreenBlockEntity.FitMode mode = ScreenBlockEntity.FitMode.values()[i];
            double cellLeft = left + 1 + cell * i;
            boolean chosen = display.mode() == mode;
            // Only the cell that is not chosen gets a hover highlight.
            boolean hot = !chosen && inside(mouseX, mouseY, cellLeft, top, cell, CONTROL_HEIGHT);
            if (chosen) {
                UiDraw.roundRect(g, cellLeft, top + 1, cell, CONTROL_HEIGHT - 2, 2.5, THEME.surfaceRaised());
            } else if (hot) {
                UiDraw.roundRect(g, cellLeft, top + 1, cell, CONTROL_HEIGHT - 2, 2.5, 0x22FFFFFF);
            }
            class_2561 label = class_2561.method_43471(mode == ScreenBlockEntity.FitMode.FILL
                    ? "gui.soundstage.display.picture.fill" : "gui.soundstage.display.picture.fit");
            // The label is centred in its cell by splitting the leftover width evenly and rounding
            // to a whole pixel.
            g.text(font, label,
                    (int) Math.round(cellLeft + (cell - font.method_27525(label)) / 2.0), top + 3,
                    chosen ? THEME.text() : hot ? 0xFFC9D3DC : THEME.muted());
        }
    }

    private int fitX() {
        return right() - UNLINK_WIDTH - 6 - FIT_WIDTH;
    }

    @Override
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return;
        // The control top is recomputed exactly as in renderBackground, so the tooltip area
        // matches the drawn button.
        int controlTop = listTop() - (int) scroll + row * ROW_HEIGHT + 5;
        if (inside(mouseX, mouseY, right() - UNLINK_WIDTH, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT)) {
            screen.tooltip(g, class_2561.method_43471("gui.soundstage.receiver.unlink_display"), mouseX, mouseY);
        }
    }

    private int rowAt(double mouseX, double mouseY) {
        int listTop = listTop();
        if (mouseY < listTop || mouseY >= listBottom()
                || mouseX < x + 10 || mouseX >= x + width - 10) {
            return -1;
        }
        // Example: the mouse 40 pixels below the list top with scroll 20 gives (40 + 20) / 27 =
        // row 2.
        int row = (int) ((mouseY - listTop + scroll) / ROW_HEIGHT);
        return row >= 0 && row < displays.size() ? row : -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return false;
        Display display = displays.get(row);
        int controlTop = listTop() - (int) scroll + row * ROW_HEIGHT + 5;
        if (inside(mouseX, mouseY, right() - UNLINK_WIDTH, controlTop, UNLINK_WIDTH, CONTROL_HEIGHT)) {
            // The row is not removed here; it disappears on a later refresh once the receiver no
            // longer lists the display.
            ClientNetwork.sendToServer(new DisplayUnlinkC2SPacket(display.anchor()));
            playClick();
            return true;
        }
        double cell = (FIT_WIDTH - 2) / 2.0;
        for (int i = 0; i < 2; i++) {
            ScreenBlockEntity.FitMode mode = ScreenBlockEntity.FitMode.values()[i];
            // Clicking the mode already chosen falls through without sending anything.
            if (inside(mouseX, mouseY, fitX() + 1 + cell * i, controlTop, cell, CONTROL_HEIGHT) && display.mode() != mode) {
                ClientNetwork.sendToServer(new ScreenFitModeC2SPacket(display.anchor(), mode.ordinal()));
                // Update the local row right away so it shows the new mode before the next refresh.
                displays.set(row, new Display(display.anchor(), display.widthCells(), display.heightCells(),
                        display.facing(), mode));
                playClick();
                return true;
            }
        }
        // A click anywhere inside a display row is consumed even when it misses both controls.
        return true;
    }

    private static void playClick() {
        // Plays a UI sound at pitch 1.0 through the client's sound manager; the same sound is used
        // for both unlink and fit changes.
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (mouseY < listTop() || mouseY > listBottom()) return false;
        // Each wheel step moves one row height (27 pixels), and a positive scrollY moves the list
        // back toward the top.
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * ROW_HEIGHT));
        return true;
    }
}
