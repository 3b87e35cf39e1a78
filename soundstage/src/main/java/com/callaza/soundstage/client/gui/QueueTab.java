/*
 * Queue tab of the audio player screen. init lays out an add row (optional browse button, add
 * button, and a source field mirrored into screen.draftSource) and a heading row with clear, loop
 * and shuffle buttons. Each renderBackground pass recomputes maxScroll and clamps scroll, and
 * rowAt, mouseClicked and mouseScrolled then use those values. Rows come from screen.queue and the
 * ids for queue ops come from screen.queueIds. Rows past the end of queueIds draw without controls
 * and ignore clicks.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.ui.ScrollingText;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiText;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The playlist manager for the current receiver queue.
 */
final class QueueTab extends ReceiverTab {
    private static final int ADD_Y = 32;
    private static final int ADD_HEIGHT = 18;
    /**
     * These Y offsets are measured from screen.panelY(), not from the tab's own y.
     */
    private static final int LIST_HEADING_Y = 58;
    private static final int LIST_TOP = 72;
    private static final int ROW_HEIGHT = 15;
    private static final int ACTION_WIDTH = 16;
    /**
     * Window in which a second press of clear actually clears.
     */
    private static final long CONFIRM_MILLIS = 3000L;

    private EditBox sourceField;
    /**
     * Pixel offset into the list, from 0 to maxScroll.
     */
    private double scroll;
    private int maxScroll;
    /**
     * A value of 0 leaves the button disarmed, because the current time is far more than
     * CONFIRM_MILLIS past the epoch.
     */
    private long clearArmedAt;

    /** Drives the highlighted row's long-source scroller. */
    private final ScrollingText hoveredRowLine = new ScrollingText();

    QueueTab(AudioPlayerScreen screen) {
        super(screen);
    }

    /** The bottom edge of the scrolling list within this tab. */
    private int listBottom() {
        // The list's top follows panelY(), while its bottom follows this tab's y and height.
        return y + height - 6;
    }

    private int listTop() {
        return screen.panelY() + LIST_TOP;
    }

    /**
     * Row action cells, the clear link and the loop and shuffle buttons all anchor to this edge,
     * 12 px inside the tab.
     */
    private int right() {
        return x + width - 12;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        int top = screen.panelY();
        int right = right();
        var font = font();

        // Add row: action buttons anchor the right edge, the source field fills the rest.
        int buttonRight = right;
        // When the browse button is present, it takes the rightmost slot, and the add button moves
        // left by its width plus a 4 px gap.
        if (screen.mediaFolderEnabled) {
            var browse = Component.translatable("gui.soundstage.player.browse");
            int w = UiButton.widthFor(browse, true, 10, 7);
            screen.addTabWidget(new UiButton(THEME, buttonRight - w, top + ADD_Y, w, ADD_HEIGHT,
                    UiButton.Look.PILL, () -> Minecraft.getInstance().gui.setScreen(
                            new MediaBrowseScreen(screen.pos, screen)))
                    .icon(UiIcon.FOLDER).iconSize(10).label(browse));
            buttonRight -= w + 4;
        }
        var add = Component.translatable("gui.soundstage.player.add");
        int addWidth = UiButton.widthFor(add, true, 9, 8);
        // Enabled only for non-blank text. queueTyped repeats the check because Enter reaches it
        // without the button.
        screen.addTabWidget(new UiButton(THEME, buttonRight - addWidth, top + ADD_Y, addWidth, ADD_HEIGHT,
                UiButton.Look.PRIMARY, this::queueTyped)
                .icon(UiIcon.PLUS).iconSize(9).label(add)
                .enabled(() -> sourceField != null && !sourceField.getValue().isBlank()));
        int fieldLeft = x + 12;
        // The editable text sits 6 px inside each side of this span. renderBackground draws the
        // box back out to the field's end plus 6.
        int fieldRight = buttonRight - addWidth - 4;
        sourceField = new EditBox(font, fieldLeft + 6, top + ADD_Y + 5, fieldRight - fieldLeft - 12, 10,
                Component.translatable("gui.soundstage.player.source"));
        sourceField.setBordered(false);
        sourceField.setMaxLength(512);
        sourceField.setTextColor(THEME.text());
        sourceField.setHint(Component.translatable("gui.soundstage.player.source_hint"));
        // The field is restored from the screen's draft, and every edit is written back, so typed
        // text survives screen.rebuild().
        sourceField.setValue(screen.draftSource);
        sourceField.setResponder(v -> screen.draftSource = v);
        screen.addTabWidget(sourceField);

        // Loop / shuffle / clear — right-aligned beside the "Up next" heading. The clear link
        // arms first so a stray click never wipes the whole queue.
        int clearWidth = UiButton.widthFor(
                Component.translatable("gui.soundstage.receiver.clear_confirm"), false, 0, 3);
        screen.addTabWidget(new UiButton(THEME, right - clearWidth, top + LIST_HEADING_Y - 3,
                clearWidth, 14, UiButton.Look.LINK, this::clearPressed)
                .label((Supplier<Component>) this::clearLabel)
                .accent(THEME.danger())
                .enabled(() -> !screen.queue.isEmpty()));
        // Loop sits 4 px left of clear and shuffle 2 px left of loop. For example, with clearWidth
        // 40, loop starts at right-60 and shuffle at right-78.
        screen.addTabWidget(screen.loopButton(right - clearWidth - 4 - ACTION_WIDTH, top + LIST_HEADING_Y - 4, ACTION_WIDTH));
        screen.addTabWidget(screen.shuffleButton(right - clearWidth - 4 - ACTION_WIDTH - 2 - ACTION_WIDTH,
                top + LIST_HEADING_Y - 4, ACTION_WIDTH));
    }

    private Component clearLabel() {
        return Component.translatable(
                armed() ? "gui.soundstage.receiver.clear_confirm" : "gui.soundstage.receiver.clear");
    }

    private boolean armed() {
        // For example, a press at time t followed by another at t+2000 clears the queue; one at
        // t+3500 only re-arms.
        return System.currentTimeMillis() - clearArmedAt < CONFIRM_MILLIS;
    }

    private void clearPressed() {
        if (armed()) {
            // Disarm so that the next press arms again instead of clearing at once.
            clearArmedAt = 0;
            screen.sendQueueOp(QueueOpC2SPacket.Action.CLEAR, 0, 0);
        } else {
            clearArmedAt = System.currentTimeMillis();
        }
    }

    private void queueTyped() {
        String source = sourceField.getValue();
        if (source.isBlank()) return;
        // The trimmed text is sent and the field emptied straight away. Through the responder,
        // this also empties screen.draftSource.
        screen.sendControl(SpeakerControlC2SPacket.Action.QUEUE, source.trim(), 0);
        sourceField.setValue("");
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter.
        if (sourceField != null && sourceField.isFocused()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            queueTyped();
            return true;
        }
        return false;
    }

    @Override
    void metadataChanged(boolean folderChanged) {
        // Rebuild the widgets when the folder changes.
        if (folderChanged) screen.rebuild();
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        var font = font();
        int right = right();

        // Add row.
        if (sourceField != null) {
            int left = x + 12;
            int boxRight = sourceField.getX() + sourceField.getWidth() + 6;
            UiDraw.roundRect(g, left, top + ADD_Y, boxRight - left, ADD_HEIGHT, 4,
                    sourceField.isFocused() ? THEME.accent() : THEME.border());
            UiDraw.roundRect(g, left + 1, top + ADD_Y + 1, boxRight - left - 2, ADD_HEIGHT - 2, 3,
                    THEME.surface());
        }

        // "Up next" + track count (then clear at the right).
        var count = Component.translatable("gui.soundstage.receiver.track_count",
                screen.queue.size());
        var heading = Component.translatable("gui.soundstage.player.up_next");
        int headingLeft = x + 12;
        g.text(font, heading, headingLeft, top + LIST_HEADING_Y, THEME.warm());
        g.text(font, count, headingLeft + font.width(heading) + 6, top + LIST_HEADING_Y, THEME.dim());

        // The scrolling list.
        int listTop = listTop();
        int listBottom = listBottom();
        // For example, 10 rows of 15 px in a 100 px list give maxScroll 150-100 = 50. When the
        // list fits, maxScroll is 0.
        maxScroll = Math.max(0, screen.queue.size() * ROW_HEIGHT - (listBottom - listTop));
        // Clamped every frame because the queue can shrink and leave scroll past the new end.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        // The scissor clips rows that are only partly inside the list.
        g.enableScissor(x + 8, listTop, x + width - 8, listBottom);
        boolean anyHovered = false;
        if (screen.queue.isEmpty()) {
            g.text(font, Component.translatable("gui.soundstage.player.queue_empty"),
                    headingLeft, listTop + 3, THEME.dim());
        }
        for (int i = 0; i < screen.queue.size(); i++) {
            int rowTop = listTop - (int) scroll + i * ROW_HEIGHT;
            // Rows wholly above or below the list are skipped.
            if (rowTop + ROW_HEIGHT < listTop || rowTop > listBottom) continue;
            // A row rectangle can extend past the scissor, so hover also requires the pointer to
            // be inside the list.
            boolean hovered = inside(mouseX, mouseY, x + 10, rowTop, width - 20, ROW_HEIGHT - 1)
                    && mouseY >= listTop && mouseY < listBottom;
            // queueIds can be shorter than queue. Rows without an id get no action buttons.
            boolean controllable = i < screen.queueIds.size();
            if (hovered) UiDraw.roundRect(g, x + 10, rowTop, width - 20, ROW_HEIGHT - 1, 3, THEME.surfaceHover());

            String number = Integer.toString(i + 1);
            g.text(font, number, x + 30 - font.width(number), rowTop + 4, THEME.dim());
            String entry = screen.queue.get(i);
            int textLeft = x + 36;
            // When the four action cells are drawn, the text stops 4 px left of the leftmost
            // (play) cell.
            int textRight = hovered && controllable ? actionX(3) - 4 : right - 2;

            // The hovered row scrolls its full source if it overflows; any other row is trimmed.
            if (hovered) {
                anyHovered = true;
                hoveredRowLine.draw(g, font, entry, Component.literal(entry), textLeft, rowTop + 4,
                        textRight - textLeft, THEME.text());
            } else {
                g.text(font, UiText.ellipsize(font, entry, textRight - textLeft), textLeft, rowTop + 4, THEME.text());
            }

            if (hovered && controllable) {
                drawAction(g, UiIcon.PLAY,  3, rowTop, mouseX, mouseY, true, THEME.accent());
                drawAction(g, UiIcon.UP,    2, rowTop, mouseX, mouseY, i > 0, THEME.text());
                drawAction(g, UiIcon.DOWN,  1, rowTop, mouseX, mouseY, i < screen.queue.size() - 1, THEME.text());
                drawAction(g, UiIcon.CLOSE, 0, rowTop, mouseX, mouseY, true, THEME.danger());
            }
        }
        g.disableScissor();
        // The scroller is reset in any frame where no row is hovered.
        if (!anyHovered) hoveredRowLine.reset();

        if (maxScroll > 0) {
            int track = listBottom - listTop;
            // The thumb is proportional to the visible share, with a minimum of 12 px. For
            // example, a track of 100 and maxScroll 50 give 100*100/150 ≈ 66.7.
            double thumb = Math.max(12, track * (double) track / (track + maxScroll));
            // With scroll at 0 the thumb touches the top, and with scroll at maxScroll it touches
            // the bottom.
            double thumbTop = listTop + (track - thumb) * (scroll / maxScroll);
            UiDraw.roundRect(g, x + width - 7, thumbTop, 2.5, thumb, 1.25, THEME.border());
        }
    }

    /**
     * The row action at `slot` from the right: 0 remove, 1 down, 2 up, 3 play-now. Each is an
     * icon button on its own cell, so the hit-test and the draw agree.
     */
    private int actionX(int slot) {
        // For example, slot 0 spans right-16 to right, and slot 3 spans right-64 to right-48.
        return right() - (slot + 1) * ACTION_WIDTH;
    }

    private void drawAction(UiGraphics g, UiIcon icon, int slot, int rowTop,
                            int mouseX, int mouseY, boolean enabled, int hotColour) {
        int left = actionX(slot);
        // Disabled cells never highlight and are drawn in the dim colour.
        boolean hot = enabled && inside(mouseX, mouseY, left, rowTop, ACTION_WIDTH, ROW_HEIGHT - 1);
        if (hot) UiDraw.roundRect(g, left + 1, rowTop + 1, ACTION_WIDTH - 2, ROW_HEIGHT - 3, 2.5, 0x33FFFFFF);
        UiDraw.iconCentred(g, icon, left + ACTION_WIDTH / 2.0, rowTop + (ROW_HEIGHT - 1) / 2.0, 9,
                !enabled ? THEME.dim() : hot ? hotColour : THEME.muted());
    }

    @Override
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0 || row >= screen.queueIds.size()) return;   // rows without an id have no buttons.
        int rowTop = listTop() - (int) scroll + row * ROW_HEIGHT;
        String key = null;
        // The cells do not overlap, so at most one slot sets key.
        for (int slot = 0; slot < 4; slot++) {
            if (inside(mouseX, mouseY, actionX(slot), rowTop, ACTION_WIDTH, ROW_HEIGHT - 1)) {
                key = switch (slot) {
                    case 0 -> "gui.soundstage.receiver.remove";
                    case 1 -> "gui.soundstage.receiver.move_down";
                    case 2 -> "gui.soundstage.receiver.move_up";
                    default -> "gui.soundstage.receiver.play_now";
                };
            }
        }
        if (key != null) screen.tooltip(g, Component.translatable(key), mouseX, mouseY);
    }

    /** The queue row under the pointer, or -1 when outside the list or past its last row. */
    private int rowAt(double mouseX, double mouseY) {
        int listTop = listTop();
        if (mouseY < listTop || mouseY >= listBottom() || mouseX < x + 10 || mouseX >= x + width - 10) return -1;
        // Scroll is added before dividing. For example, a pointer 20 px below listTop with scroll
        // 30 gives (20+30)/15 = row 3.
        int row = (int) ((mouseY - listTop + scroll) / ROW_HEIGHT);
        return row >= 0 && row < screen.queue.size() ? row : -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return false;
        if (row >= screen.queueIds.size()) return true; // no id for this row yet — swallow.
        long id = screen.queueIds.get(row);
        int rowTop = listTop() - (int) scroll + row * ROW_HEIGHT;
        // The hit test uses the full ROW_HEIGHT, one pixel taller than the drawn cells. A click
        // anywhere on the row outside the remove, down and up cells, including on its text, falls
        // to play-now.
        if (inside(mouseX, mouseY, actionX(0), rowTop, ACTION_WIDTH, ROW_HEIGHT)) {
            screen.sendQueueOp(QueueOpC2SPacket.Action.REMOVE, id, 0);
        } else if (inside(mouseX, mouseY, actionX(1), rowTop, ACTION_WIDTH, ROW_HEIGHT)) {
            // On the last row (down) or first row (up), the click is consumed without sending
            // anything.
            if (row < screen.queue.size() - 1) screen.sendQueueOp(QueueOpC2SPacket.Action.MOVE, id, row + 1);
        } else if (inside(mouseX, mouseY, actionX(2), rowTop, ACTION_WIDTH, ROW_HEIGHT)) {
            if (row > 0) screen.sendQueueOp(QueueOpC2SPacket.Action.MOVE, id, row - 1);
        } else {
            screen.sendQueueOp(QueueOpC2SPacket.Action.PLAY_NOW, id, 0);
        }
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (mouseY < listTop() || mouseY > listBottom()) return false;
        // Positive scrollY (wheel up) moves toward the top, one row height per unit. The clamp
        // uses maxScroll from the last rendered frame.
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * ROW_HEIGHT));
        return true;
    }
}
