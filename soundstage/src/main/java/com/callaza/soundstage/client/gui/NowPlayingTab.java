package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.ui.ScrollingText;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiDropdown;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiSlider;
import dev.calbevel.armalib.ui.UiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

/**
 * The Now Playing tab: the track header (cover art, title, artist, state chips, the audio-choice
 * dropdown when the track offers more than one, and the seek bar), then compact transport + a volume
 * slider, with the queue's next-up tracks beneath.
 *
 * <p>Coordinates in the screen's content frame; the tab reads the screen's playback fields each frame.</p>
 */
final class NowPlayingTab extends ReceiverTab {

    /**
     * The art panel spans 12..124 across and 34..130 down inside the content frame, and everything
     * right of it starts at COLUMN_X.
     */
    private static final int ART_X = 12;
    private static final int ART_Y = 34;
    private static final int ART_WIDTH = 112;
    private static final int ART_HEIGHT = 96;
    private static final int COLUMN_X = ART_X + ART_WIDTH + 14;   // 138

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

    private static final int TIME_WIDTH = 30;      // m:ss gutter each side of the seek bar
    private static final int AUDIO_WIDTH = 124;    // the audio-choice dropdown button
    private static final int AUDIO_ICON = 10;      // the small volume glyph before the dropdown

    /** The playing track's title &mdash; scrolls whenever it overflows. */
    private final ScrollingText titleLine = new ScrollingText();
    /** The artist line &mdash; scrolls whenever it overflows. */
    private final ScrollingText artistLine = new ScrollingText();
    /** The queue row under the cursor &mdash; each row is its own single-line slot, so one scroller. */
    private final ScrollingText hoveredRowLine = new ScrollingText();

    private UiSlider volumeSlider;
    private UiDropdown<String> audioDropdown;

    NowPlayingTab(AudioPlayerScreen screen) {
        super(screen);
    }

    /** The column's right edge, following the window width. */
    private int columnRight() {
        return x + width - 12;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        int panelY = screen.panelY();
        int column = x + COLUMN_X;
        int right = columnRight();

        // The seek bar between its time marks.
        screen.addTabWidget(new SeekBar(column + TIME_WIDTH + 4, panelY + SEEK_Y,
                right - column - 2 * TIME_WIDTH - 8, 10));

        // The audio-choice picker, shown only when the track offers a choice of audio.
        audioDropdown = AudioChoiceButton.create(THEME, right - AUDIO_WIDTH, panelY + ARTIST_Y - 2, AUDIO_WIDTH, screen);
        // This is set once here from the current track, and renderBackground re-syncs it every
        // frame so the picker follows later track changes.
        audioDropdown.visible = screen.offersAudioChoice();
        screen.addTabWidget(audioDropdown);

        // Transport, centred in the column's free space.
        int centre = column + (right - column) / 2;
        int transportY = panelY + TRANSPORT_CENTRE_Y;
        // The play button is 26 px square, so centre - 13 and transportY - 13 centre it on the
        // transport line.
        screen.addTabWidget(new UiButton(THEME, centre - 13, transportY - 13, 26, 26, UiButton.Look.PLAY,
                () -> screen.sendControl(SpeakerControlC2SPacket.Action.PLAY_PAUSE, "", 0))
                .icon(() -> screen.playing ? UiIcon.PAUSE : UiIcon.PLAY).iconSize(13.0)
                .tooltip(() -> Component.translatable(screen.playing
                        ? "gui.soundstage.player.pause" : "gui.soundstage.player.play")));
        // Stop is 20 px, so its right edge is centre - 13 - 8, 8 px left of play, and transportY -
        // 10 puts it on the same centre line.
        screen.addTabWidget(new UiButton(THEME, centre - 13 - 8 - 20, transportY - 10, 20, 20, UiButton.Look.ICON,
                () -> screen.sendControl(SpeakerControlC2SPacket.Action.STOP, "", 0))
                .icon(UiIcon.STOP).iconSize(12.0)
                .tooltip(Component.translatable("gui.soundstage.player.stop")));
        // Skip mirrors stop: it starts 8 px right of play's right edge (centre + 13).
        screen.addTabWidget(new UiButton(THEME, centre + 13 + 8, transportY - 10, 20, 20, UiButton.Look.ICON,
                () -> screen.sendControl(SpeakerControlC2SPacket.Action.SKIP, "", 0))
                .icon(UiIcon.NEXT).iconSize(12.0)
                .tooltip(Component.translatable("gui.soundstage.player.skip")));

        // Shuffle and loop sit just outside the transport trio.
        screen.addTabWidget(screen.shuffleButton(centre - 13 - 8 - 20 - 10 - 20, transportY - 10, 20));
        // Loop goes 10 px past skip's right edge (centre + 41), as shuffle does on the other side.
        screen.addTabWidget(screen.loopButton(centre + 13 + 8 + 20 + 10, transportY - 10, 20));

        // Volume: a 0-200% boost slider with a percentage readout; changes are sent only when the
        // whole-number volume actually changes.
        int volumeLeft = x + ART_X + 18;
        int volumeRight = right - 36;
        // The slider starts at the last known volume and covers 0..200 in steps of 1.
        volumeSlider = new UiSlider(THEME, volumeLeft, panelY + VOLUME_Y, volumeRight - volumeLeft, 12,
                screen.volume, 0, 200, 1, 1.0 / 2.0, UiSlider.Kind.BOOST,
                value -> Component.translatable("gui.soundstage.player.volume", (int) value.doubleValue()),
                value -> {
                    // The slider value is truncated to a whole percent, so sub-integer drag moves
                    // map to the same volume.
                    int volume = (int) value.doubleValue();
                    // A packet goes out only when the whole number changes, not on every drag
                    // event.
                    if (volume != screen.volume) {
                        // The local volume is updated before sending so the readout and the
                        // per-frame resync in renderBackground already agree with the slider.
                        screen.volume = volume;
                        screen.sendControl(SpeakerControlC2SPacket.Action.SET_VOLUME, "", volume);
                    }
                });
        screen.addTabWidget(volumeSlider);

        // Jump straight to the queue, anchored to the column's right.
        Component queueLabel = viewQueueLabel();
        // The width is measured from the label as it reads at init, and the label text itself
        // refreshes through the supplier below.
        int queueWidth = UiButton.widthFor(queueLabel, true, 8.0, 2);
        screen.addTabWidget(new UiButton(THEME, right - queueWidth, panelY + UP_NEXT_Y - 2, queueWidth, 12,
                UiButton.Look.LINK, () -> screen.showTab(AudioPlayerScreen.Tab.QUEUE))
                .label(this::viewQueueLabel).icon(UiIcon.CHEVRON_RIGHT).iconSize(8.0).iconAfter());
    }

    private Component viewQueueLabel() {
        return Component.translatable("gui.soundstage.receiver.view_queue", screen.queue.size());
    }

    /** The track title's ticker box &mdash; the column up to the right edge, on the title baseline. */
    private int[] titleBox() {
        int baseline = screen.panelY() + TITLE_Y;
        // There is one pixel of slack above and below the line; draw calls pass box[1] + 1, which
        // is the baseline itself.
        return new int[]{x + COLUMN_X, baseline - 1, columnRight(), baseline + font().lineHeight + 1};
    }

    /** The artist line's right edge, clear of the audio-choice button and its glyph while they show. */
    private int artistRight() {
        // With the picker showing, the line ends at right - 142. The glyph covers right -
        // 137..right - 127 and the dropdown starts at right - 124, which leaves a 5 px gap before
        // the glyph.
        return screen.offersAudioChoice() ? columnRight() - AUDIO_WIDTH - AUDIO_ICON - 8 : columnRight();
    }

    /** The artist line's ticker box, walled off from the audio-choice button while it's showing. */
    private int[] artistBox() {
        int baseline = screen.panelY() + ARTIST_Y;
        return new int[]{x + COLUMN_X, baseline - 1, artistRight(), baseline + font().lineHeight + 1};
    }

    /** A queue row's ticker box &mdash; the text slot past the number, up to the edge (or a hint arrow). */
    private int[] rowTextBox(int i, boolean hovered) {
        int rowY = screen.panelY() + ROWS_Y + i * ROW_HEIGHT;
        // Hovered rows that can play now reserve 18 px for the play arrow centred at right - 8;
        // other rows keep a 4 px margin.
        int right = columnRight() - (hovered ? 18 : 4);
        // Text starts at x + 30, clear of the row number right-aligned to x + 24.
        return new int[]{x + 30, rowY + 1, right, rowY + 2 + font().lineHeight};
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int panelY = screen.panelY();
        Font font = font();
        boolean hasTrack = screen.hasTrack();

        // Artwork, or a fallback panel.
        screen.drawArtwork(g, x + ART_X, panelY + ART_Y, ART_WIDTH, ART_HEIGHT, 4.0, THEME.panel());

        // The title (bold ticker) and the audio-choice dropdown it clears.
        String title = hasTrack ? screen.trackTitle : Component.translatable("gui.soundstage.player.no_track").getString();
        int[] titleBox = titleBox();
        titleLine.draw(g, font, title, Component.literal(title).withStyle(Style.EMPTY.withBold(true)),
                titleBox[0], titleBox[1] + 1, titleBox[2] - titleBox[0], hasTrack ? THEME.text() : THEME.muted());

        boolean multiAudio = screen.offersAudioChoice();
        // The dropdown is null until init has run.
        if (audioDropdown != null) {
            audioDropdown.visible = multiAudio;
        }
        // The small volume glyph marking this line as the audio-level picker (the dropdown sits just right).
        if (multiAudio) {
            UiDraw.icon(g, UiIcon.VOLUME, columnRight() - AUDIO_WIDTH - AUDIO_ICON - 3, panelY + ARTIST_Y, AUDIO_ICON, THEME.muted());
        }

        // The artist line (ticker, kept clear of the audio-choice button.)
        int[] artistBox = artistBox();
        artistLine.draw(g, font, screen.artist, Component.literal(screen.artist),
                artistBox[0], artistBox[1] + 1, artistBox[2] - artistBox[0], THEME.muted());

        // State chips: live/playing/paused, levelling, and the headless "sound only" (receiver) note.
        // Each survivor advances by its own width +4, so adding a chip pushes the next rather than
        // overlapping it.
        int chipX = x + COLUMN_X;
        int chipY = panelY + CHIPS_Y;
        // At most one of live, playing, paused or idle is drawn. Live needs playing too, and idle
        // shows only once synced with no track.
        if (screen.isLive() && screen.playing) {
            chipX += chip(g, Component.translatable("gui.soundstage.receiver.state.live"), chipX, chipY, THEME.danger()) + 4;
        } else if (screen.playing) {
            chipX += chip(g, Component.translatable("gui.soundstage.receiver.state.playing"), chipX, chipY, THEME.success()) + 4;
        } else if (hasTrack) {
            chipX += chip(g, Component.translatable("gui.soundstage.receiver.state.paused"), chipX, chipY, THEME.warm()) + 4;
        } else if (screen.synced) {
            chipX += chip(g, Component.translatable("gui.soundstage.receiver.state.idle"), chipX, chipY, THEME.muted()) + 4;
        }
        if (screen.levelling) {
            chipX += chip(g, Component.translatable("gui.soundstage.receiver.state.levelling"), chipX, chipY, THEME.accent()) + 4;
        }
        if (screen.isReceiver() && !screen.pictureEnabled) {
            // This is the last chip, so chipX is not advanced.
            chip(g, Component.translatable("gui.soundstage.receiver.state.sound_only"), chipX, chipY, THEME.muted());
        }

        // Seek row time marks — in step with the seek bar's `+ 4` insets.
        int time = panelY + SEEK_Y + 1;
        int right = columnRight();
        // With a known duration both elapsed and total are shown; with a track but no duration,
        // only elapsed.
        if (screen.trackDuration > 0) {
            String elapsed = TrackTime.format(screen.position(), screen.trackDuration);
            String total = TrackTime.format(screen.trackDuration, screen.trackDuration);
            g.text(font, elapsed, x + COLUMN_X, time, THEME.muted());
            g.text(font, total, right - font.width(total), time, THEME.muted());
        } else if (hasTrack) {
            String elapsed = TrackTime.format(screen.position());
            g.text(font, elapsed, x + COLUMN_X, time, THEME.muted());
        }

        // Volume: keep the slider tracking external changes, skipping while it's hovered or focused, and
        // show a mute glyph plus the percentage.
        if (volumeSlider != null && !volumeSlider.isHoveredOrFocused()
                && (int) volumeSlider.actualValue() != screen.volume) {
            // The slider is left alone while hovered or focused so an external update never pulls
            // it from under the user. The whole-number compare stops a fractional slider position
            // that already matches from being reset.
            volumeSlider.setActualValue(screen.volume);
        }
        UiDraw.icon(g, screen.volume == 0 ? UiIcon.VOLUME_OFF : UiIcon.VOLUME, x + ART_X, panelY + VOLUME_Y, 12, THEME.muted());
        String volumeText = screen.volume + "%";
        // A volume above 100% is a boost and is drawn in the warm colour.
        g.text(font, volumeText, right - font.width(volumeText), panelY + VOLUME_Y + 2,
                screen.volume > 100 ? THEME.warm() : THEME.text());

        // Up-next queue preview.
        Component viewLabel = viewQueueLabel();
        // The heading stops 8 px short of the view-queue button, using the same width formula as
        // init.
        heading(g, Component.translatable("gui.soundstage.player.up_next"),
                x + ART_X, panelY + UP_NEXT_Y, right - UiButton.widthFor(viewLabel, true, 8.0, 2) - 8);
        boolean textualHovered = false;
        if (screen.queue.isEmpty()) {
            g.text(font, Component.translatable("gui.soundstage.receiver.queue_empty_hint"),
                    x + ART_X, panelY + ROWS_Y + 2, THEME.dim());
        }
        // At most four rows are shown, at ROWS_Y + 0, 13, 26 and 39.
        for (int i = 0; i < Math.min(ROWS, screen.queue.size()); i++) {
            int rowY = panelY + ROWS_Y + i * ROW_HEIGHT;
            // The hit box is 12 px tall inside a 13 px row, leaving a 1 px gap between rows.
            boolean hovered = inside(mouseX, mouseY, x + 10, rowY, width - 20, 12);
            // Rows beyond the known ids can be shown but not played now. The same bound is checked
            // in renderForeground and mouseClicked.
            boolean canPlayNow = i < screen.queueIds.size();
            if (hovered) {
                UiDraw.roundRect(g, x + 10, rowY, width - 20, 12, 3.0, THEME.surfaceHover());
            }
            String number = Integer.toString(i + 1);
            g.text(font, number, x + 24 - font.width(number), rowY + 2, THEME.dim());
            String name = screen.queue.get(i);
            int[] textBox = rowTextBox(i, hovered && canPlayNow);
            if (hovered) {
                // This records that some row is hovered, so the shared scroller is reset only when
                // none is.
                textualHovered = true;
                // The row under the cursor scrolls; the others are ellipsized.
                hoveredRowLine.draw(g, font, name, Component.literal(name),
                        textBox[0], textBox[1] + 1, textBox[2] - textBox[0], THEME.text());
                if (canPlayNow) {
                    // Its centre at right - 8 falls inside the 18 px reserved by rowTextBox.
                    UiDraw.iconCentred(g, UiIcon.PLAY, right - 8, rowY + ROW_HEIGHT / 2, 9, THEME.accent());
                }
            } else {
                g.text(font, UiText.ellipsize(font, name, textBox[2] - textBox[0]),
                        textBox[0], textBox[1] + 1, THEME.text());
            }
        }
        if (!textualHovered) {
            // Resetting here makes the next hovered row start scrolling from its beginning.
            hoveredRowLine.reset();
        }
    }

    @Override
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int panelY = screen.panelY();
        for (int i = 0; i < Math.min(ROWS, screen.queue.size()); i++) {
            int rowY = panelY + ROWS_Y + i * ROW_HEIGHT;
            // This uses the same hit test and id bound as the rows drawn in renderBackground.
            if (inside(mouseX, mouseY, x + 10, rowY, width - 20, 12) && i < screen.queueIds.size()) {
                screen.tooltip(g, Component.translatable("gui.soundstage.receiver.play_now"), mouseX, mouseY);
            }
        }
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int panelY = screen.panelY();
        for (int i = 0; i < Math.min(ROWS, screen.queue.size()); i++) {
            int rowY = panelY + ROWS_Y + i * ROW_HEIGHT;
            if (inside(mouseX, mouseY, x + 10, rowY, width - 20, 12)) {
                if (i < screen.queueIds.size()) {
                    screen.sendQueueOp(QueueOpC2SPacket.Action.PLAY_NOW, screen.queueIds.get(i), 0);
                }
                // A click on a row is consumed even when it has no id to play.
                return true;
            }
        }
        return false;
    }

    /**
     * The seek bar, in amber: a slim rail with a positioned fill and a handle dot on hover/drag, all drawn
     * by the widget so it can carry hover-tooltip timestamps. Without a duration the rail is empty and
     * inert. Dragging scrubs visually, then commits the seek on release.
     */
    private final class SeekBar extends AbstractWidget {

        /** The scrubbed-to fraction while dragging, or {@code -1} when not scrubbing. */
        private double dragged = -1;

        SeekBar(int x, int y, int width, int height) {
            super(x, y, width, height, Component.translatable("gui.soundstage.player.seek"));
        }

        /** The fraction the fill is drawn to: the drag preview, else the tracked position. */
        private double shown() {
            // A non-negative dragged means a scrub is in progress and overrides the playback
            // position.
            if (dragged >= 0) {
                return dragged;
            }
            // A zero duration yields an empty fill instead of a division by zero.
            return screen.trackDuration > 0 ? (double) screen.position() / screen.trackDuration : 0;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            UiGraphics g = UiGraphics.of(graphics);
            // The bar is inactive whenever there is no duration, re-checked every frame.
            active = screen.trackDuration > 0;
            double y = getY() + getHeight() / 2.0;
            // The rail is inset 3 px each side.
            double left = getX() + 3;
            double right = getX() + getWidth() - 3;
            if (!active) {
                UiDraw.roundRect(g, left - 1.5, y - 1.5, right - left + 3.0, 3.0, 1.5, THEME.surface());
                setMessage(Component.translatable("gui.soundstage.player.seek_unavailable"));
                return;
            }
            double thumb = left + (right - left) * shown();
            UiDraw.roundRect(g, left - 1.5, y - 1.5, right - left + 3.0, 3.0, 1.5, THEME.border());
            // The fill is thumb - left + 3 wide: 3 px at fraction 0 and the full rail width at
            // fraction 1.
            UiDraw.roundRect(g, left - 1.5, y - 1.5, thumb - left + 3.0, 3.0, 1.5, THEME.warm());
            if (isHoveredOrFocused() || dragged >= 0) {
                UiDraw.circle(g, thumb, y, 4.0, 0xFFFFFFFF);
            }
            // The narration message reports the shown time, which is the scrub preview while
            // dragging.
            long position = (long) (shown() * screen.trackDuration);
            setMessage(Component.translatable("gui.soundstage.player.seek_value",
                    TrackTime.format(position, screen.trackDuration)));
            // The hover tooltip is hidden while dragging so it doesn't compete with the scrub.
            if (isHovered() && dragged < 0) {
                double fraction = Math.max(0, Math.min(1, (mouseX - left) / (right - left)));
                screen.tooltip(g, Component.literal(TrackTime.format((long) (fraction * screen.trackDuration),
                        screen.trackDuration)), mouseX, mouseY);
            }
        }

        private double fraction(double mouseX) {
            double left = getX() + 3;
            double right = getX() + getWidth() - 3;
            // This is clamped to 0..1. For example, at width 100 the rail runs x + 3..x + 97, and
            // a mouse at x + 50 gives 47 / 94 = 0.5.
            return Math.max(0, Math.min(1, (mouseX - left) / (right - left)));
        }

        @Override
        public void onClick(MouseButtonEvent click, boolean doubleClick) {
            if (screen.trackDuration > 0) {
                // Without a duration, dragged stays -1, so drag and release do nothing.
                dragged = fraction(click.x());
            }
        }

        @Override
        protected void onDrag(MouseButtonEvent dragEvent, double dragX, double dragY) {
            if (dragged >= 0) {
                dragged = fraction(dragEvent.x());
            }
        }

        @Override
        public void onRelease(MouseButtonEvent click) {
            if (dragged >= 0) {
                screen.sendSeek((long) (dragged * screen.trackDuration));
                // Clearing the drag lets the fill follow the playback position again.
                dragged = -1;
            }
        }

        @Override
        public boolean keyPressed(KeyEvent input) {
            int key = input.key();
            if (screen.trackDuration > 0 && isFocused() && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
                // Right seeks forward 5 s, Left back 5 s, clamped to the track.
                long step = key == GLFW.GLFW_KEY_RIGHT ? 5_000 : -5_000;
                // The result is clamped to 0..duration; at position 3 000, Left seeks to 0 rather
                // than -2 000.
                screen.sendSeek(Math.max(0, Math.min(screen.trackDuration, screen.position() + step)));
                return true;
            }
            // Other keys, or any key without a duration or focus, go to the default handling.
            return super.keyPressed(input);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }
}
