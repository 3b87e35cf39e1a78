package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A themed single-choice picker: a button face, and a popup list drawn over
 * the other widgets.
 *
 * <p>At most one list is open at a time; the open one is held in a static
 * field, and the screen draws it and routes clicks, scrolls and keys to it
 * after its other widgets.
 */
public final class UiDropdown<T> extends AbstractWidget {

    /** One selectable row. */
    public record Option<T>(Component label, T value) {}

    /**
     * Rows are 14 GUI units. With 2 units of padding above and below, eight rows make a popup 116
     * tall.
     */
    public static final int ROW_HEIGHT = 14;
    /** More rows than this, and the list scrolls. */
    public static final int MAX_VISIBLE_ROWS = 8;

    /**
     * The height of the screen the list last drew on, so the popup can flip
     * upward instead of running off the bottom.
     */
    static int screenHeight = Integer.MAX_VALUE;

    /**
     * This field is shared by every instance, which is what keeps a single list open across all
     * dropdowns.
     */
    private static UiDropdown<?> open;

    private final Theme theme;
    private final Supplier<List<Option<T>>> options;
    private final Supplier<T> selected;
    private final Consumer<T> onSelect;

    /** Keyboard highlight, independent of hover so Enter has a target. */
    private int highlighted;
    private int scroll;

    public UiDropdown(Theme theme, int x, int y, int width, int height, Component label,
            Supplier<List<Option<T>>> options, Supplier<T> selected, Consumer<T> onSelect) {
        super(x, y, width, height, label);
        this.theme = theme;
        this.options = options;
        this.selected = selected;
        this.onSelect = onSelect;
    }

    // ---- the open list (one per window) ------------------------------------------------

    public static UiDropdown<?> openDropdown() {
        return open;
    }

    public boolean isOpen() {
        return open == this;
    }

    public void open() {
        List<Option<T>> list = options.get();
        // An empty list never opens, so the highlight always starts on a real row.
        if (list.isEmpty()) {
            return;
        }
        open = this;
        // The highlight falls back to the first row when the current value is not among the
        // options.
        highlighted = Math.max(0, selectedIndex(list));
        // This centres the highlight where it can. With 20 options and index 15 selected, scroll
        // is 11, showing indices 11 to 18.
        scroll = clampScroll(list, highlighted - MAX_VISIBLE_ROWS / 2);
    }

    public void close() {
        // Only the owner clears the field, so a stale close leaves another dropdown's list open.
        if (open == this) {
            open = null;
        }
    }

    /** Closes whatever is open, whoever owns it. */
    public static void closeAny() {
        open = null;
    }

    /**
     * Closes any open list and records the screen's height; called when a
     * screen initialises.
     */
    public static void screenInit(Screen screen) {
        closeAny();
        screenHeight = screen.f_96544_;
    }

    /** Draws the open list, if it is this screen's. */
    public static void drawList(Screen screen, UiGraphics graphics, int mouseX, int mouseY) {
        UiDropdown<?> open = openOn(screen);
        if (open == null) {
            return;
        }
        // Re-read the height every frame, so a resize is caught on the next one.
        screenHeight = screen.f_96544_;
        open.drawPopup(graphics, mouseX, mouseY);
    }

    /**
     * Clicks the open list; returns whether it consumed the click.
     *
     * <p>A click elsewhere <em>closes</em> the list and is still consumed, so
     * it does not double as a click on whatever sits beneath.
     */
    public static boolean clickList(Screen screen, double mouseX, double mouseY) {
        UiDropdown<?> open = openOn(screen);
        // popupClicked always answers true, so every click while this screen's list is open is
        // consumed.
        return open != null && open.popupClicked(mouseX, mouseY);
    }

    public static boolean scrollList(Screen screen, double delta) {
        UiDropdown<?> open = openOn(screen);
        return open != null && open.popupScrolled(delta);
    }

    public static boolean keyList(Screen screen, int keyCode) {
        UiDropdown<?> open = openOn(screen);
        return open != null && open.popupKey(keyCode);
    }

    private static UiDropdown<?> openOn(Screen screen) {
        UiDropdown<?> open = UiDropdown.open;
        // A list left open on another screen is ignored, so it neither draws nor takes input here.
        return open != null && screen.m_6702_().contains(open) ? open : null;
    }

    // ---- geometry ----------------------------------------------------------------------

    private int selectedIndex(List<Option<T>> list) {
        T current = selected.get();
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i).value(), current)) {
                return i;
            }
        }
        return -1;
    }

    private static int clampScroll(List<?> list, int wanted) {
        // The largest scroll is the option count minus eight, never below 0, so five options
        // cannot scroll at all.
        return Math.max(0, Math.min(Math.max(0, list.size() - MAX_VISIBLE_ROWS), wanted));
    }

    private int visibleRows(List<?> list) {
        return Math.min(MAX_VISIBLE_ROWS, list.size());
    }

    private int popupHeight(List<?> list) {
        return visibleRows(list) * ROW_HEIGHT + 4;
    }

    /**
     * The list opens downward, flipped up only when it would run off the
     * screen.
     */
    public int popupTop() {
        int height = popupHeight(options.get());
        int below = m_252907_() + m_93694_() + 2;
        if (below + height <= screenHeight - 2) {
            return below;
        }
        // When neither side fits, the top is pinned at 2 and the list may cover the face.
        return Math.max(2, m_252907_() - 2 - height);
    }

    /**
     * Where a row sits on screen.
     *
     * @return the row's vertical centre, or {@code -1} if it is scrolled away
     */
    public int rowCentreY(int index) {
        int visible = index - scroll;
        if (visible < 0 || visible >= visibleRows(options.get())) {
            return -1;
        }
        // The +2 skips the top padding. With top 50, scroll 0 and index 1, the centre is 50 + 2 +
        // 14 + 7 = 73.
        return popupTop() + 2 + visible * ROW_HEIGHT + ROW_HEIGHT / 2;
    }

    private int rowAt(double mouseX, double mouseY) {
        List<Option<T>> list = options.get();
        int top = popupTop() + 2;
        // The horizontal bounds are the face's own. Points below the last visible row are rejected
        // by the row check that follows.
        if (mouseX < m_252754_() || mouseX >= m_252754_() + m_5711_() || mouseY < top) {
            return -1;
        }
        int row = (int) ((mouseY - top) / ROW_HEIGHT);
        if (row >= visibleRows(list)) {
            return -1;
        }
        int index = row + scroll;
        return index < list.size() ? index : -1;
    }

    private boolean insidePopup(double mouseX, double mouseY) {
        int top = popupTop();
        return mouseX >= m_252754_() && mouseX < m_252754_() + m_5711_()
                && mouseY >= top && mouseY < top + popupHeight(options.get());
    }

    private void choose(int index) {
        List<Option<T>> list = options.get();
        // Closing first lets onSelect reopen this list or open another without this close undoing
        // it.
        close();
        if (index >= 0 && index < list.size()) {
            onSelect.accept(list.get(index).value());
        }
    }

    boolean popupClicked(double mouseX, double mouseY) {
        int index = rowAt(mouseX, mouseY);
        if (index >= 0) {
            choose(index);
            m_7435_(Minecraft.m_91087_().m_91106_());
        } else if (!insidePopup(mouseX, mouseY)) {
            // A click in the padding, inside the popup but on no row, keeps it open; the click is
            // still consumed.
            close();
        }
        return true;
    }

    boolean popupScrolled(double delta) {
        List<Option<T>> list = options.get();
        // This moves one row per event whatever the delta's size; a positive delta moves toward
        // the first row.
        scroll = clampScroll(list, scroll - (int) Math.signum(delta));
        return true;
    }

    boolean popupKey(int keyCode) {
        List<Option<T>> list = options.get();
        if (keyCode == 256) { // escape
            close();
        } else if (keyCode == 264 || keyCode == 265) { // down / up
            int step = keyCode == 264 ? 1 : -1;
            // With an empty list this clamps to 0, and choose then ignores the out-of-range index.
            highlighted = Math.max(0, Math.min(list.size() - 1, highlighted + step));
            // Scrolls just enough to bring the highlighted row into view.
            if (highlighted < scroll) {
                scroll = highlighted;
            }
            if (highlighted >= scroll + MAX_VISIBLE_ROWS) {
                scroll = highlighted - MAX_VISIBLE_ROWS + 1;
            }
        } else if (keyCode == 257 || keyCode == 335 || keyCode == 32) { // enter / space
            choose(highlighted);
        }
        return true;
    }

    // ---- the face of the button --------------------------------------------------------

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        if (isOpen()) {
            close();
        } else {
            open();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) {
            return false;
        }
        // Down opens the list as well, but Up does not.
        if (keyCode == 257 || keyCode == 335 || keyCode == 32 || keyCode == 264) {
            open();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_87963_(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics graphics = UiGraphics.of(raw);
        Font font = Minecraft.m_91087_().f_91062_;
        int x = m_252754_();
        int y = m_252907_();
        int width = m_5711_();
        int height = m_93694_();

        boolean lit = m_274382_() || isOpen();
        UiDraw.roundRect(graphics, x, y, width, height, 3.5, lit ? theme.surfaceHover() : theme.surfaceRaised());

        List<Option<T>> list = options.get();
        int index = selectedIndex(list);
        if (index >= 0) {
            // Leaves room for the 7-unit left inset and the arrow at the right edge.
            String label = UiText.ellipsize(font, list.get(index).label().getString(), width - 24);
            graphics.text(font, label, x + 7, y + (height - 8) / 2 + 1, theme.text());
        }
        UiDraw.iconCentred(graphics, isOpen() ? UiIcon.UP : UiIcon.DOWN,
                x + width - 9, y + height / 2.0, 9, theme.muted());

        if (m_93696_() && !m_274382_() && !isOpen()) {
            UiDraw.roundRect(graphics, x, y + height - 1, width, 1, 0.5, theme.accent());
        }
    }

    /** Draws the open list; called from {@link #drawList}. */
    void drawPopup(UiGraphics graphics, int mouseX, int mouseY) {
        List<Option<T>> list = options.get();
        // The options can change while the list is open, and an empty list closes instead of
        // drawing an empty popup.
        if (list.isEmpty()) {
            close();
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        int x = m_252754_();
        int width = m_5711_();
        int top = popupTop();
        int height = popupHeight(list);
        scroll = clampScroll(list, scroll);

        // Everything up to endOverlay is pushed forward. The two calls must pair, or the pose
        // stack stays pushed.
        graphics.beginOverlay();
        // A shape one unit larger on every side, drawn first, shows as a border around the
        // surface.
        UiDraw.roundRect(graphics, x - 1, top - 1, width + 2, height + 2, 4, theme.border());
        UiDraw.roundRect(graphics, x, top, width, height, 3.5, theme.surface());

        int chosen = selectedIndex(list);
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < visibleRows(list); row++) {
            int index = row + scroll;
            int rowY = top + 2 + row * ROW_HEIGHT;
            // Hover and the keyboard cursor share the fill; the tick keeps the selection.
            if (index == hovered || (hovered < 0 && index == highlighted)) {
                UiDraw.roundRect(graphics, x + 2, rowY, width - 4, ROW_HEIGHT, 2.5, theme.surfaceRaised());
            }
            if (index == chosen) {
                UiDraw.iconCentred(graphics, UiIcon.CHECK, x + 9, rowY + ROW_HEIGHT / 2.0, 9, theme.accent());
            }
            String label = UiText.ellipsize(font, list.get(index).label().getString(), width - 26);
            graphics.text(font, label, x + 17, rowY + 3 + 1, index == chosen ? theme.text() : theme.tabHoverInk());
        }

        if (list.size() > MAX_VISIBLE_ROWS) {
            int trackHeight = height - 4;
            // The thumb is the visible share of the track, at least 6. With 16 options the track
            // is 112 and the thumb 56.
            int thumb = Math.max(6, trackHeight * MAX_VISIBLE_ROWS / list.size());
            // At the last scroll the thumb reaches the bottom of the track: 16 options at scroll 8
            // give top + 2 + 56.
            int thumbY = top + 2 + (trackHeight - thumb) * scroll / Math.max(1, list.size() - MAX_VISIBLE_ROWS);
            UiDraw.roundRect(graphics, x + width - 4, thumbY, 2, thumb, 1, theme.muted());
        }
        graphics.endOverlay();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        List<Option<T>> list = options.get();
        // While open, narration follows the keyboard highlight. An index outside the list reads as
        // an empty label.
        int current = isOpen() ? highlighted : selectedIndex(list);
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("armalib_ui.choice_narration",
                m_6035_(),
                current >= 0 && current < list.size() ? list.get(current).label() : Component.m_237119_()));
        output.m_169146_(NarratedElementType.USAGE, Component.m_237115_(
                isOpen() ? "armalib_ui.dropdown_open_usage" : "armalib_ui.dropdown_usage"));
    }
}
