/*
 * Builds and draws the player tab, reading all displayed state from the shared screen object and
 * sending every user action back through it as control, queue or seek requests. init places the
 * widgets once for the current bounds. renderBackground redraws the artwork, text, state chips,
 * times, volume readout and up to four Up Next rows each frame. renderForeground and mouseClicked
 * repeat the same row hit test, for the play-now tooltip and for the click. The inner seek bar
 * keeps a local drag fraction that overrides the live position until release, when it sends one
 * seek, and the volume slider and screen.volume are kept in step in both directions.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.ui.ScrollingText;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiSlider;
import dev.calbevel.armalib.ui.UiText;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

import org.lwjgl.glfw.GLFW;

/**
 * The Now Playing tab: the current track (artwork, title, artist, state chips),
 * the seek bar with elapsed and total time, the transport row
 * (shuffle/stop/play-pause/skip/loop), the volume slider, and the Up Next
 * peek with a link to the full queue.
 */
final class NowPlayingTab extends ReceiverTab {
    private static final int ART_X = 12;
    private static final int ART_Y = 34;
    private static final int ART_WIDTH = 112;
    private static final int ART_HEIGHT = 96;
    private static final int COLUMN_X = 138;
    private static final int TITLE_Y = 38;
    private static final int ARTIST_Y = 51;
    private static final int CHIPS_Y = 64;

    private static final int SEEK_Y = 80;
    private static final int TRANSPORT_CENTRE_Y = 110;

    private static final int VOLUME_Y = 136;

    private static final int UP_NEXT_Y = 158;
    private static final int ROWS_Y = 170;
    private static final int ROW_HEIGHT = 13;
    private static final int ROWS = 4;

    private static final int TIME_WIDTH = 30;

    private final ScrollingText titleLine = new ScrollingText();
    private final ScrollingText artistLine = new ScrollingText();
    private final ScrollingText hoveredRowLine = new ScrollingText();

    private UiSlider volumeSlider;

    NowPlayingTab(AudioPlayerScreen screen) {
        super(screen);
    }

    private int columnRight() {
        return x + width - 12;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        int top = screen.panelY();
        int columnX = x + COLUMN_X;
        int right = columnRight();

        // The bar sits between the two time labels: it starts TIME_WIDTH plus 4 past the column
        // and is two label widths plus 8 narrower than the column, so with a 200-wide column it is
        // 132 wide and starts at columnX + 34.
        screen.addTabWidget(new SeekBar(columnX + TIME_WIDTH + 4, top + SEEK_Y,
                right - columnX - TIME_WIDTH * 2 - 8, 10));

        // Transport buttons are laid out symmetrically around centerX: the 26-wide play button is
        // centred, stop and skip sit 8 px outside it, and shuffle and loop sit another 10 px
        // beyond those; with centerX 200, shuffle spans 129 to 149, stop 159 to 179, skip 221 to
        // 241 and loop 251 to 271.
        int centerX = columnX + (right - columnX) / 2;
        int y0 = top + TRANSPORT_CENTRE_Y;
        // The icon and tooltip are given as suppliers, so they follow screen.playing on every draw
        // without rebuilding the button.
        screen.addTabWidget(new UiButton(THEME, centerX - 13, y0 - 13, 26, 26, UiButton.Look.PLAY,
                () -> screen.sendControl(SpeakerControlC2SPacket.Action.PLAY_PAUSE, "", 0))
                .icon(() -> screen.playing ? UiIcon.PAUSE : UiIcon.PLAY).iconSize(13)
                .tooltip(() -> class_2561.method_43471(screen.playing
                        ? "gui.soundstage.player.pause" : "gui.soundstage.player.play")));
        screen.addTabWidget(new UiButton(THEME, centerX - 13 - 8 - 20, y0 - 10, 20, 20, UiButton.Look.ICON,
                () -> screen.sendControl(SpeakerControlC2SPacket.Action.STOP, "", 0))
                .icon(UiIcon.STOP).iconSize(12)
                .tooltip(class_2561.method_43471("gui.soundstage.player.stop")));
        screen.addTabWidget(new UiButton(THEME, centerX + 13 + 8, y0 - 10, 20, 20, UiButton.Look.ICON,
                () -> screen.sendControl(SpeakerControlC2SPacket.Action.SKIP, "", 0))
                .icon(UiIcon.NEXT).iconSize(12)
                .tooltip(class_2561.method_43471("gui.soundstage.player.skip")));
        screen.addTabWidget(screen.shuffleButton(centerX - 13 - 8 - 20 - 10 - 20, y0 - 10, 20));
        screen.addTabWidget(screen.loopButton(centerX + 13 + 8 + 20 + 10, y0 - 10, 20));

        int sliderLeft = x + ART_X + 18;
        int sliderRight = right - 36;
        // The slider covers 0 to 200 percent and starts from the current screen.volume.
        volumeSlider = new UiSlider(THEME, sliderLeft, top + VOLUME_Y, sliderRight - sliderLeft, 12,
                screen.volume, 0, 200.0, 1, 0.5, UiSlider.Kind.BOOST,
                value -> class_2561.method_43469("gui.soundstage.player.volume", value.intValue()),
                value -> {
                    // Only a change of whole percentage is sent, so dragging within one value
                    // sends nothing; screen.volume is updated before sending so the re-sync in
                    // renderBackground does not pull the slider back.
                    int volume = value.intValue();
                    if (volume != screen.volume) {
                        screen.volume = volume;
                        screen.sendControl(SpeakerControlC2SPacket.Action.SET_VOLUME, "", volume);
                    }
                });
        screen.addTabWidget(volumeSlider);

        // This width is measured from the queue count at init time; the label supplier later
        // changes the text but not the button width.
        class_2561 viewLabel = viewQueueLabel();
        int viewWidth = UiButton.widthFor(viewLabel, true, 8, 2);
        screen.addTabWidget(new UiButton(THEME, right - viewWidth, top + UP_NEXT_Y - 2, viewWidth, 12,
                UiButton.Look.LINK, () -> screen.showTab(AudioPlayerScreen.Tab.QUEUE))
                .label(this::viewQueueLabel).icon(UiIcon.CHEVRON_RIGHT).iconSize(8).iconAfter());
    }

    private class_2561 viewQueueLabel() {
        return class_2561.method_43469("gui.soundstage.receiver.view_queue", screen.queue.size());
    }

    /** The title's scrolling row as {@code x1, y1, x2, y2}. */
    private int[] titleBox() {
        // The box spans the column width, from one pixel above the text line to one pixel past
        // field_2000 below it; callers add one to y1 to put the text back on the line.
        int line = screen.panelY() + TITLE_Y;
        return new int[]{x + COLUMN_X, line - 1, columnRight(), line + font().field_2000 + 1};
    }

    /** The artist's scrolling row - the {@link #titleBox()} geometry, one line lower. */
    private int[] artistBox() {
        int line = screen.panelY() + ARTIST_Y;
        return new int[]{x + COLUMN_X, line - 1, columnRight(), line + font().field_2000 + 1};
    }

    /** An Up Next row's text box; a hovered playable row leaves room for the play arrow at its right. */
    private int[] rowTextBox(int row, boolean hovered) {
        int line = screen.panelY() + ROWS_Y + row * ROW_HEIGHT;
        // A hovered playable row gives up 18 px at the right for the play arrow, which is drawn
        // centred at columnRight minus 8; any other row gives up only 4 px.
        int rightEdge = columnRight() - (hovered ? 18 : 4);
        return new int[]{x + ART_X + 18, line + 1, rightEdge, line + 2 + font().field_2000};
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        class_327 font = font();

        screen.drawArtwork(g, x + ART_X, top + ART_Y, ART_WIDTH, ART_HEIGHT, 4, THEME.panel());

        // Without a track, the translated placeholder is shown in the muted colour in place of the
        // title.
        String titleText = screen.hasTrack()
                ? screen.trackTitle
                : class_2561.method_43471("gui.soundstage.player.no_track").getString();
        int[] title = titleBox();
        titleLine.draw(g, font, titleText,
                class_2561.method_43470(titleText).method_27696(class_2583.field_24360.method_10982(true)),
                title[0], title[1] + 1, title[2] - title[0], screen.hasTrack() ? THEME.text() : THEME.muted());
        int[] artist = artistBox();
        artistLine.draw(g, font, screen.artist, class_2561.method_43470(screen.artist),
                artist[0], artist[1] + 1, artist[2] - artist[0], THEME.muted());

        // At most one state chip is shown, picked in this order: live and playing, playing, paused
        // when a track is loaded but not playing, idle when only synced, otherwise none. Each chip
        // advances chipX by its returned width plus a 4 px gap, so the next chip follows it.
        int chipX = x + COLUMN_X;
        int chipY = top + CHIPS_Y;
        if (screen.isLive() && screen.playing) {
            chipX += chip(g, class_2561.method_43471("gui.soundstage.receiver.state.live"), chipX, chipY, THEME.danger()) + 4;
        } else if (screen.playing) {
            chipX += chip(g, class_2561.method_43471("gui.soundstage.receiver.state.playing"), chipX, chipY, THEME.success()) + 4;
        } else if (screen.hasTrack()) {
            chipX += chip(g, class_2561.method_43471("gui.soundstage.receiver.state.paused"), chipX, chipY, THEME.warm()) + 4;
        } else if (screen.synced) {
            chipX += chip(g, class_2561.method_43471("gui.soundstage.receiver.state.idle"), chipX, chipY, THEME.muted()) + 4;
        }
        if (screen.levelling) {
            chipX += chip(g, class_2561.method_43471("gui.soundstage.receiver.state.levelling"), chipX, chipY, THEME.accent()) + 4;
        }
        if (screen.isReceiver() && !screen.pictureEnabled) {
            // The sound-only chip is always last, so chipX is not advanced after it.
            chip(g, class_2561.method_43471("gui.soundstage.receiver.state.sound_only"), chipX, chipY, THEME.muted());
        }

        int columnRight = columnRight();
        int time = top + SEEK_Y + 1;
        // With a known duration, both elapsed and total are shown, with the total right-aligned to
        // the column; with a track but no duration, only elapsed is shown; with neither, no time
        // is drawn.
        if (screen.trackDuration > 0L) {
            String elapsed = TrackTime.format(screen.position(), screen.trackDuration);
            String duration = TrackTime.format(screen.trackDuration, screen.trackDuration);
            g.text(font, elapsed, x + COLUMN_X, time, THEME.muted());
            g.text(font, duration, columnRight - font.method_1727(duration), time, THEME.muted());
        } else if (screen.hasTrack()) {
            String elapsed = TrackTime.format(screen.position());
            g.text(font, elapsed, x + COLUMN_X, time, THEME.muted());
        }

        // Pulls the slider to screen.volume when the volume changes elsewhere, but not while
        // method_25367 is true, and only when the integer values differ.
        if (volumeSlider != null && !volumeSlider.method_25367()
                && (int) volumeSlider.actualValue() != screen.volume) {
            volumeSlider.setActualValue(screen.volume);
        }
        UiDraw.icon(g, screen.volume == 0 ? UiIcon.VOLUME_OFF : UiIcon.VOLUME,
                x + ART_X, top + VOLUME_Y, 12, THEME.muted());
        String percent = screen.volume + "%";
        g.text(font, percent, columnRight - font.method_1727(percent), top + VOLUME_Y + 2,
                screen.volume > 100 ? THEME.warm() : THEME.text());

        class_2561 viewLabel = viewQueueLabel();
        // The heading is cut off 8 px before the view-queue link, whose width is recomputed from
        // the current label each frame.
        heading(g, class_2561.method_43471("gui.soundstage.player.up_next"),
                x + ART_X, top + UP_NEXT_Y, columnRight - UiButton.widthFor(viewLabel, true, 8, 2) - 8);
        boolean rowHovered = false;
        if (screen.queue.isEmpty()) {
            g.text(font, class_2561.method_43471("gui.soundstage.receiver.queue_empty_hint"),
                    x + ART_X, top + ROWS_Y + 2, THEME.dim());
        }
        // Up to ROWS entries are listed. Entries whose index is past the size of queueIds are
        // shown but are not playable: they get no arrow, no tooltip, and a click on them sends
        // nothing.
        for (int row = 0; row < Math.min(ROWS, screen.queue.size()); row++) {
            int rowY = top + ROWS_Y + row * ROW_HEIGHT;
            // The hit box is 12 high and 2 px wider than the text column on each side;
            // renderForeground and mouseClicked use the same test and must stay in step with it.
            boolean hovered = inside(mouseX, mouseY, x + ART_X - 2, rowY, width - ART_X * 2 + 4, 12);
            boolean playable = row < screen.queueIds.size();
            if (hovered) {
                UiDraw.roundRect(g, x + ART_X - 2, rowY, width - ART_X * 2 + 4, 12, 3, THEME.surfaceHover());
            }
            String num = Integer.toString(row + 1);
            g.text(font, num, x + ART_X + 12 - font.method_1727(num), rowY + 2, THEME.dim());
            String queued = screen.queue.get(row);
            int[] rowText = rowTextBox(row, hovered && playable);
            // Only the hovered row scrolls, through the single shared hoveredRowLine; all other
            // rows are ellipsized to their box.
            if (hovered) {
                rowHovered = true;
                hoveredRowLine.draw(g, font, queued, class_2561.method_43470(queued),
                        rowText[0], rowText[1] + 1, rowText[2] - rowText[0], THEME.text());
                if (playable) {
                    UiDraw.iconCentred(g, UiIcon.PLAY, columnRight - 8, rowY + 6, 9, THEME.accent());
                }
            } else {
                g.text(font, UiText.ellipsize(font, queued, rowText[2] - rowText[0]),
                        rowText[0], rowText[1] + 1, THEME.text());
            }
        }
        // Resetting when no row is hovered makes the next hovered row start scrolling from its
        // beginning.
        if (!rowHovered) {
            hoveredRowLine.reset();
        }
    }

    @Override
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float tickDelta) {
        int top = screen.panelY();
        for (int row = 0; row < Math.min(ROWS, screen.queue.size()); row++) {
            int rowY = top + ROWS_Y + row * ROW_HEIGHT;
            if (inside(mouseX, mouseY, x + ART_X - 2, rowY, width - ART_X * 2 + 4, 12)
                    && row < screen.queueIds.size()) {
                screen.tooltip(g, class_2561.method_43471("gui.soundstage.receiver.play_now"), mouseX, mouseY);
            }
        }
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int top = screen.panelY();
        // A hovered row consumes the click even when it is not playable, so the click goes no
        // further; only a playable row sends PLAY_NOW with its queue id.
        for (int row = 0; row < Math.min(ROWS, screen.queue.size()); row++) {
            int rowY = top + ROWS_Y + row * ROW_HEIGHT;
            if (inside(mouseX, mouseY, x + ART_X - 2, rowY, width - ART_X * 2 + 4, 12)) {
                if (row < screen.queueIds.size()) {
                    screen.sendQueueOp(QueueOpC2SPacket.Action.PLAY_NOW, screen.queueIds.get(row), 0);
                }
                return true;
            }
        }
        return false;
    }

    /** The shared position ruler: click/drag to seek, arrow keys nudge five seconds. */
    private final class SeekBar extends class_339 {
        /** The fraction being dragged, or -1 while the playing position shows through. */
        private double dragged = -1.0;

        SeekBar(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43471("gui.soundstage.player.seek"));
        }

        private double shown() {
            // For example, position 30000 with duration 120000 gives 0.25; with no duration, 0.0
            // is returned and no division takes place.
            if (dragged >= 0.0) {
                return dragged;
            }
            return screen.trackDuration > 0
                    ? (double) screen.position() / (double) screen.trackDuration : 0.0;
        }

        @Override
        protected void method_48579(class_332 raw, int mouseX, int mouseY, float partialTicks) {
            UiGraphics g = UiGraphics.of(raw);
            // The active flag is recomputed every frame from whether a duration is known; without
            // one, only a plain rail is drawn and the message says seeking is unavailable.
            field_22763 = screen.trackDuration > 0;
            double center = method_46427() + method_25364() / 2.0;
            // The rail and fraction() use the same 3 px inset; with a width of 100, the span is
            // 94, so a fraction of 0.25 puts the knob 23.5 px past left.
            double left = method_46426() + 3;
            double right = method_46426() + method_25368() - 3;
            if (!field_22763) {
                UiDraw.roundRect(g, left - 1.5, center - 1.5, right - left + 3, 3, 1.5, THEME.surface());
                method_25355(class_2561.method_43471("gui.soundstage.player.seek_unavailable"));
                return;
            }
            double x = left + (right - left) * shown();
            UiDraw.roundRect(g, left - 1.5, center - 1.5, right - left + 3, 3, 1.5, THEME.border());
            UiDraw.roundRect(g, left - 1.5, center - 1.5, x - left + 3, 3, 1.5, THEME.warm());
            if (method_25367() || dragged >= 0.0) {
                UiDraw.circle(g, x, center, 4, 0xFFFFFFFF);
            }
            // The message tracks the time being shown, including a dragged one, and is refreshed
            // each frame.
            long at = (long) (shown() * screen.trackDuration);
            method_25355(class_2561.method_43469("gui.soundstage.player.seek_value",
                    TrackTime.format(at, screen.trackDuration)));
            // While no drag is in progress, the tooltip previews the time that a click at the
            // mouse would seek to.
            if (method_49606() && dragged < 0.0) {
                double fraction = Math.max(0, Math.min(1, (mouseX - left) / (right - left)));
                screen.tooltip(g, class_2561.method_43470(
                        TrackTime.format((long) (fraction * screen.trackDuration), screen.trackDuration)),
                        mouseX, mouseY);
            }
        }

        /**
         * The result is clamped to 0 through 1, so pressing or dragging past either end targets
         * the start or the end.
         */
        private double fraction(double mouseX) {
            double left = method_46426() + 3;
            double right = method_46426() + method_25368() - 3;
            return Math.max(0, Math.min(1, (mouseX - left) / (right - left)));
        }

        @Override
        public void method_25348(class_11909 event, boolean doubleClick) {
            // A press starts a drag only when a duration is known; otherwise dragged stays -1 and
            // the release sends nothing.
            if (screen.trackDuration > 0) {
                dragged = fraction(event.comp_4798());
            }
        }

        @Override
        protected void method_25349(class_11909 event, double deltaX, double deltaY) {
            if (dragged >= 0.0) {
                dragged = fraction(event.comp_4798());
            }
        }

        @Override
        public void method_25357(class_11909 event) {
            if (dragged >= 0.0) {
                // One seek is sent on release rather than during the drag: 0.5 of a 200000
                // duration seeks to 100000. Resetting to -1 hands the display back to the live
                // position.
                screen.sendSeek((long) (dragged * screen.trackDuration));
                dragged = -1.0;
            }
        }

        @Override
        public boolean method_25404(class_11908 event) {
            int key = event.comp_4795();
            // The arrow keys act only when a duration is known and method_25370 is true; any other
            // key falls through to the parent handler.
            if (screen.trackDuration > 0 && method_25370() && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
                long delta = key == GLFW.GLFW_KEY_RIGHT ? 5_000 : -5_000;
                // The target is clamped to the track: from position 3000, the left arrow gives
                // max(0, -2000) = 0.
                screen.sendSeek(Math.max(0, Math.min(screen.trackDuration, screen.position() + delta)));
                return true;
            }
            return super.method_25404(event);
        }

        @Override
        protected void method_47399(class_6382 output) {
            method_37021(output);
        }
    }
}
