/*
 * Builds and draws the receiver's queue tab. It has a text field with an add button, plus a browse
 * button when the media folder is enabled, that sends typed sources to the server. Under it is a
 * scrolling list of entries read from screen.queue. Rows whose index also has an entry in
 * screen.queueIds get play-now, move-up, move-down and remove actions. These clicks send queue
 * operations through the screen rather than editing the list locally. renderBackground recomputes
 * maxScroll and clamps the scroll offset, so mouseScrolled and the hit tests in rowAt and
 * mouseClicked rely on the last rendered frame's numbers.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The receiver's queue: an add box plus the "up next" list with per-row controls. */
final class QueueTab extends ReceiverTab {
    /** Add row geometry, relative to the panel's content top. */
    private static final int ADD_Y = 32;
    /**
     * The field's border, the add button and the browse button all share this height; the border's
     * inner fill is drawn two pixels smaller.
     */
    private static final int ADD_HEIGHT = 18;

    /** The "up next" heading and the scrolling list under it. */
    private static final int LIST_HEADING_Y = 58;
    /**
     * Offsets are from screen.panelY(), while the list's bottom comes from the tab's own y and
     * height, so the visible band is the difference of the two.
     */
    private static final int LIST_TOP = 72;
    /**
     * Every row takes this many pixels; scroll, row hit tests and the scrollbar multiply or divide
     * by it, and one wheel step moves exactly one row.
     */
    private static final int ROW_HEIGHT = 15;
    /**
     * Width of each per-row action slot and of the loop and shuffle buttons beside the heading.
     */
    private static final int ACTION_WIDTH = 16;

    /** How long the "click again to clear" confirmation stays armed. */
    private static final long CONFIRM_MILLIS = 3_000L;

    /**
     * Recreated on every init and null before the first one, which the add button's enabled check
     * and keyPressed both guard against.
     */
    private EditBox sourceField;
    /**
     * Pixel offset of the list, clamped to 0..maxScroll.
     */
    private double scroll;
    /**
     * Recomputed on each background render from the queue size and list height; it is zero when
     * every row fits, which also hides the scrollbar.
     */
    private int maxScroll;
    /**
     * Time of the first clear press; 0 leaves armed() false because the current time is far beyond
     * CONFIRM_MILLIS.
     */
    private long clearArmedAt;
    /** The hovered row's over-long title, scrolling under the pointer. */
    private final ScrollingText hoveredRowLine = new ScrollingText();

    QueueTab(AudioPlayerScreen screen) {
        super(screen);
    }

    /** The list's bottom edge. */
    private int listBottom() {
        // Taken from the bounds given to init, six pixels above the tab's bottom.
        return y + height - 6;
    }

    private int listTop() {
        return screen.panelY() + LIST_TOP;
    }

    private int right() {
        // Right inset shared by the buttons, the action slots and the row text.
        return x + width - 12;
    }

    @Override
    void init(int x, int y, int width, int height) {
        // Bounds are stored first because right() and all the geometry below read x and width.
        super.init(x, y, width, height);
        int top = screen.panelY();
        int right = right();
        Font font = font();

        /* The add box: a source field, the browser, and add. */
        int buttonRight = right;
        // Buttons are placed right to left: browse takes the rightmost spot when shown, and
        // buttonRight then moves four pixels past it so add sits to its left.
        if (screen.mediaFolderEnabled) {
            Component browse = Component.m_237115_("gui.soundstage.player.browse");
            int w = UiButton.widthFor(browse, true, 10, 7);
            screen.addTabWidget(new UiButton(THEME, buttonRight - w, top + ADD_Y, w, ADD_HEIGHT, UiButton.Look.PILL,
                    () -> Minecraft.m_91087_().m_91152_(new MediaBrowseScreen(screen.pos, screen)))
                    .icon(UiIcon.FOLDER).iconSize(10).label(browse));
            buttonRight -= w + 4;
        }
        Component add = Component.m_237115_("gui.soundstage.player.add");
        int addWidth = UiButton.widthFor(add, true, 9, 8);
        // Add is enabled only while the field holds non-blank text, matching the early return in
        // queueTyped.
        screen.addTabWidget(new UiButton(THEME, buttonRight - addWidth, top + ADD_Y, addWidth, ADD_HEIGHT,
                UiButton.Look.PRIMARY, this::queueTyped)
                .icon(UiIcon.PLUS).iconSize(9).label(add)
                .enabled(() -> sourceField != null && !sourceField.m_94155_().isBlank()));

        int fieldLeft = x + 12;
        // The field fills the space left of add with a four-pixel gap and is inset six pixels on
        // each side so the rounded border drawn in renderBackground frames it.
        int fieldRight = buttonRight - addWidth - 4;
        sourceField = new EditBox(font, fieldLeft + 6, top + ADD_Y + 5, fieldRight - fieldLeft - 12, 10,
                Component.m_237115_("gui.soundstage.player.source"));
        sourceField.m_94182_(false);
        sourceField.m_94199_(512);
        sourceField.m_94202_(THEME.text());
        sourceField.m_257771_(Component.m_237115_("gui.soundstage.player.source_hint"));
        // The field starts from screen.draftSource and writes every edit back to it, so text typed
        // before a rebuild reappears in the new field.
        sourceField.m_94144_(screen.draftSource);
        sourceField.m_94151_(value -> screen.draftSource = value);
        screen.addTabWidget(sourceField);

        /* Clear and the queue modes share the list heading's baseline. */
        int clearWidth = UiButton.widthFor(Component.m_237115_("gui.soundstage.receiver.clear_confirm"), false, 0, 3);
        screen.addTabWidget(new UiButton(THEME, right - clearWidth, top + LIST_HEADING_Y - 3, clearWidth, 14,
                UiButton.Look.LINK, this::clearPressed)
                .label(this::clearLabel).accent(THEME.danger())
                .enabled(() -> !screen.queue.isEmpty()));
        // Loop sits four pixels left of clear, and shuffle sits two pixels left of loop; both are
        // one pixel higher than clear.
        screen.addTabWidget(screen.loopButton(right - clearWidth - 4 - ACTION_WIDTH, top + LIST_HEADING_Y - 4, ACTION_WIDTH));
        screen.addTabWidget(screen.shuffleButton(
                right - clearWidth - 4 - ACTION_WIDTH - 2 - ACTION_WIDTH, top + LIST_HEADING_Y - 4, ACTION_WIDTH));
    }

    private Component clearLabel() {
        return Component.m_237115_(armed() ? "gui.soundstage.receiver.clear_confirm" : "gui.soundstage.receiver.clear");
    }

    /**
     * Stays true for three seconds after the first press; for example, a press armed at 10000 ms
     * stays armed until 12999 ms.
     */
    private boolean armed() {
        return System.currentTimeMillis() - clearArmedAt < CONFIRM_MILLIS;
    }

    private void clearPressed() {
        // A second press inside the window sends CLEAR and disarms. A first press, or one after
        // the window has lapsed, only arms, and the label shows the confirm text meanwhile.
        if (armed()) {
            clearArmedAt = 0;
            screen.sendQueueOp(QueueOpC2SPacket.Action.CLEAR, 0, 0);
        } else {
            clearArmedAt = System.currentTimeMillis();
        }
    }

    private void queueTyped() {
        String source = sourceField.m_94155_();
        if (source.isBlank()) return;
        // The trimmed text goes out as a QUEUE control with no number, and then the field is
        // emptied.
        screen.sendControl(SpeakerControlC2SPacket.Action.QUEUE, source.trim(), 0);
        sourceField.m_94144_("");
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter queues the text only when the field passes the same check that
        // turns its border to the accent colour; otherwise false lets the key reach other
        // handlers.
        if (sourceField != null && sourceField.m_93696_()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            queueTyped();
            return true;
        }
        return false;
    }

    @Override
    void metadataChanged(boolean folderChanged) {
        if (folderChanged) screen.rebuild(); /* the Browse button depends on the media folder */
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        Font font = font();
        int right = right();

        /* The add field's border rings it. */
        if (sourceField != null) {
            int left = x + 12;
            // The border's right edge follows the field's own position and width plus six,
            // mirroring the six-pixel inset used when the field was placed.
            int boxRight = sourceField.m_252754_() + sourceField.m_5711_() + 6;
            UiDraw.roundRect(g, left, top + ADD_Y, boxRight - left, ADD_HEIGHT, 4,
                    sourceField.m_93696_() ? THEME.accent() : THEME.border());
            UiDraw.roundRect(g, left + 1, top + ADD_Y + 1, boxRight - left - 2, ADD_HEIGHT - 2, 3, THEME.surface());
        }

        /* "Up next", and how many are waiting. */
        Component count = Component.m_237110_("gui.soundstage.receiver.track_count", screen.queue.size());
        Component heading = Component.m_237115_("gui.soundstage.player.up_next");
        int headingLeft = x + 12;
        g.text(font, heading, headingLeft, top + LIST_HEADING_Y, THEME.warm());
        g.text(font, count, headingLeft + font.m_92852_(heading) + 6, top + LIST_HEADING_Y, THEME.dim());

        int listTop = listTop();
        int listBottom = listBottom();
        // Example: 10 entries at 15 px need 150 px, so a 100 px list gives maxScroll 50. If the
        // queue shrinks, the next line pulls scroll back into range.
        maxScroll = Math.max(0, screen.queue.size() * ROW_HEIGHT - (listBottom - listTop));
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Rows are clipped to the list band so partly scrolled rows do not spill over the heading.
        g.enableScissor(x + 8, listTop, x + width - 8, listBottom);

        /* The hovered row's over-long title scrolls under the pointer only. */
        boolean anyHovered = false;
        if (screen.queue.isEmpty()) {
            g.text(font, Component.m_237115_("gui.soundstage.player.queue_empty"), headingLeft, listTop + 3, THEME.dim());
        }
        for (int i = 0; i < screen.queue.size(); i++) {
            int rowTop = listTop - (int) scroll + i * ROW_HEIGHT;
            // Rows wholly above or below the visible band are skipped.
            if (rowTop + ROW_HEIGHT < listTop || rowTop > listBottom) continue;
            // The extra mouseY bounds stop a row cut off by the scissor from counting as hovered
            // where it is not drawn.
            boolean hovered = inside(mouseX, mouseY, x + 10, rowTop, width - 20, ROW_HEIGHT - 1)
                    && mouseY >= listTop && mouseY < listBottom;
            // Rows beyond queueIds get no action icons, no tooltips, and clicks on them do
            // nothing.
            boolean controllable = i < screen.queueIds.size(); /* a synced entry carries an id */

            if (hovered) {
                UiDraw.roundRect(g, x + 10, rowTop, width - 20, ROW_HEIGHT - 1, 3, THEME.surfaceHover());
            }

            String number = Integer.toString(i + 1);
            g.text(font, number, x + 30 - font.m_92895_(number), rowTop + 4, THEME.dim());

            String entry = screen.queue.get(i);
            int textLeft = x + 36;
            // On a hovered row that has actions, the text stops four pixels short of the leftmost
            // action slot so the four icons do not overlap it.
            int textRight = hovered && controllable ? actionX(3) - 4 : right - 2;
            /* The hovered row scrolls its whole title; every other row stays a
             * stable ellipsis, so the list never drifts while the mouse moves. */
            if (hovered) {
                anyHovered = true;
                hoveredRowLine.draw(g, font, entry, Component.m_237113_(entry), textLeft, rowTop + 4,
                        textRight - textLeft, THEME.text());
            } else {
                g.text(font, UiText.ellipsize(font, entry, textRight - textLeft), textLeft, rowTop + 4, THEME.text());
            }

            if (hovered && controllable) {
                drawAction(g, UiIcon.PLAY, 3, rowTop, mouseX, mouseY, true, THEME.accent());
                drawAction(g, UiIcon.UP, 2, rowTop, mouseX, mouseY, i > 0, THEME.text());
                drawAction(g, UiIcon.DOWN, 1, rowTop, mouseX, mouseY, i < screen.queue.size() - 1, THEME.text());
                drawAction(g, UiIcon.CLOSE, 0, rowTop, mouseX, mouseY, true, THEME.danger());
            }
        }

        g.disableScissor();
        // The reset is skipped while any row is hovered, so the same ScrollingText carries on
        // across frames.
        if (!anyHovered) hoveredRowLine.reset();

        if (maxScroll > 0) {
            int track = listBottom - listTop;
            // Thumb length is the track scaled by visible over total content, with a 12 px floor.
            // For example, a 100 px track with maxScroll 50 gives 10000/150 ≈ 66.7 px, and
            // thumbTop moves over the remaining 33.3 px in proportion to scroll/maxScroll.
            double thumb = Math.max(12, (double) (track * track) / (track + maxScroll));
            double thumbTop = listTop + (track - thumb) * (scroll / maxScroll);
            UiDraw.roundRect(g, x + width - 7, thumbTop, 2.5, thumb, 1.25, THEME.border());
        }
    }

    /** The left edge of a row's action button; slot 0 sits at the right edge. */
    private int actionX(int slot) {
        // Slots count leftward: with right() at R, slot 0 spans R-16..R and slot 3 spans
        // R-64..R-48. Drawing, tooltips and clicks all map slot 3 to play, 2 to up, 1 to down and
        // 0 to remove.
        return right() - (slot + 1) * ACTION_WIDTH;
    }

    private void drawAction(UiGraphics g, UiIcon icon, int slot, int rowTop, int mouseX, int mouseY,
                            boolean enabled, int hotColour) {
        int left = actionX(slot);
        // A disabled action, such as up on the first row, never highlights and is drawn dim.
        boolean hot = enabled && inside(mouseX, mouseY, left, rowTop, ACTION_WIDTH, ROW_HEIGHT - 1);
        if (hot) UiDraw.roundRect(g, left + 1, rowTop + 1, ACTION_WIDTH - 2, ROW_HEIGHT - 3, 2.5, 0x33FFFFFF);
        UiDraw.iconCentred(g, icon, left + ACTION_WIDTH / 2.0, rowTop + (ROW_HEIGHT - 1) / 2.0, 9,
                !enabled ? THEME.dim() : hot ? hotColour : THEME.muted());
    }

    @Override
    void renderForeground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int row = rowAt(mouseX, mouseY);
        // Tooltips appear only on rows that have an id, the same rows that show actions.
        if (row < 0 || row >= screen.queueIds.size()) return;
        int rowTop = listTop() - (int) scroll + row * ROW_HEIGHT;
        String key = null;
        // Slot numbers select the same actions as the icons drawn in renderBackground.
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
        if (key != null) screen.tooltip(g, Component.m_237115_(key), mouseX, mouseY);
    }

    /** The {@code screen.queue} index under the mouse, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        int listTop = listTop();
        // A point outside the list band or the row span returns -1 before any division.
        if (mouseY < listTop || mouseY >= listBottom() || mouseX < x + 10 || mouseX >= x + width - 10) return -1;
        // Example: the mouse 20 px below listTop with scroll 30 gives (20+30)/15 = 3, the fourth
        // entry.
        int row = (int) ((mouseY - listTop + scroll) / ROW_HEIGHT);
        return row >= 0 && row < screen.queue.size() ? row : -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return false;
        // Returning true consumes the click, so an entry without an id does nothing.
        if (row >= screen.queueIds.size()) return true; // synced but not yet identified

        long id = screen.queueIds.get(row);
        int rowTop = listTop() - (int) scroll + row * ROW_HEIGHT;
        // These hit boxes use the full ROW_HEIGHT, one pixel taller than the drawn slots. A click
        // anywhere else on the row, not only on the play icon, falls through to PLAY_NOW.
        if (inside(mouseX, mouseY, actionX(0), rowTop, ACTION_WIDTH, ROW_HEIGHT)) {
            screen.sendQueueOp(QueueOpC2SPacket.Action.REMOVE, id, 0);
        } else if (inside(mouseX, mouseY, actionX(1), rowTop, ACTION_WIDTH, ROW_HEIGHT)) {
            // The move target is the neighbouring index. On the last row for down, or the first
            // row for up, the click is consumed but nothing is sent.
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
        // Wheel events outside the list band pass through. Inside it, each step moves ROW_HEIGHT
        // pixels, with positive scrollY moving toward the top, clamped by the last render's
        // maxScroll.
        if (mouseY < listTop() || mouseY > listBottom()) return false;
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * ROW_HEIGHT));
        return true;
    }
}
