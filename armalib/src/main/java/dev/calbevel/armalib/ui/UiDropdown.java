package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A select: a closed button showing the current choice, and below it a popup listing the options
 * over whatever lies beneath. Both the button and the list draw themselves.
 *
 * <p>The open list is drawn once, after every widget has, by calling {@link
 * #drawList(Screen, UiGraphics, int, int)} last; that call is what puts it in the overlay stratum.
 */
public final class UiDropdown<T> extends AbstractWidget {

    /** A selectable row; the label is what is shown, the value what {@code onSelect} receives. */
    public record Option<T>(Component label, T value) {}

    /** Row height of the popup list. */
    public static final int ROW_HEIGHT = 14;
    /** Rows shown before the list scrolls. */
    public static final int MAX_VISIBLE_ROWS = 8;

    /** At most one list is open; opening another replaces it. */
    private static UiDropdown<?> open;

    private final Theme theme;
    private final Supplier<List<Option<T>>> options;
    private final Supplier<T> selected;
    private final Consumer<T> onSelect;

    private int highlighted;

    /** First visible row, so lists longer than {@link #MAX_VISIBLE_ROWS} scroll instead of grow. */
    private int scroll;

    public UiDropdown(Theme theme, int x, int y, int width, int height, Component message,
                      Supplier<List<Option<T>>> options, Supplier<T> selected, Consumer<T> onSelect) {
        super(x, y, width, height, message);
        this.theme = theme;
        this.options = options;
        this.selected = selected;
        this.onSelect = onSelect;
    }

    /** Whichever dropdown is open anywhere, so hosts can check before routing a click. */
    public static UiDropdown<?> openDropdown() {
        return open;
    }

    public boolean isOpen() {
        return open == this;
    }

    /** Opens this list, highlighting the current selection. No-op with no options. */
    public void open() {
        // The options are fetched again on every call, so the list may change between frames.
        List<Option<T>> items = options.get();
        if (items.isEmpty()) return;
        open = this;
        // With no selection matching, the first row is highlighted.
        highlighted = Math.max(0, selectedIndex(items));
        // This centres the highlight where the list allows. With 20 items and highlight 10, scroll
        // becomes 6. Highlight 2 asks for -2 and clamps to 0.
        scroll = clampScroll(items, highlighted - MAX_VISIBLE_ROWS / 2);
    }

    public void close() {
        if (open == this) open = null;
    }

    /** Closes whatever is open. */
    public static void closeAny() {
        open = null;
    }

    /** Resets dropdown state for a freshly built screen. */
    public static void screenInit(Screen screen) {
        closeAny();
        // The height is recorded at init so popupTop is right before the first drawList.
        UiDropdown.screenHeight = screen.height;
    }

    /** The last-laid screen's height, so a list knows whether it can open downward. */
    static int screenHeight = Integer.MAX_VALUE;

    /**
     * Draws the open list, if there is one and it belongs to {@code screen}. Call it last in
     * {@code render}, after every widget: the popup opens the overlay stratum, so rows land in
     * front of everything drawn before.
     */
    public static void drawList(Screen screen, UiGraphics g, int mouseX, int mouseY) {
        UiDropdown<?> owner = openOn(screen);
        if (owner == null) return;
        screenHeight = screen.height;
        owner.drawPopup(g, mouseX, mouseY);
    }

    /**
     * Routes a click on an open list, wherever it lands. A click on a row chooses it, a click
     * outside the popup closes the list.
     *
     * <p>Returns whether the list consumed the click, which is always while one is open.
     */
    public static boolean clickList(Screen screen, double mouseX, double mouseY) {
        // The open list is static and shared across screens. One left open on another screen is
        // ignored here, and the click falls through.
        UiDropdown<?> owner = openOn(screen);
        return owner != null && owner.popupClicked(mouseX, mouseY);
    }

    /** Routes a scroll over an open list; consumes it so the screen behind does not move too. */
    public static boolean scrollList(Screen screen, double scrollY) {
        UiDropdown<?> owner = openOn(screen);
        return owner != null && owner.popupScrolled(scrollY);
    }

    /** Routes a key to an open list; consumes everything so screen shortcuts cannot fire under it. */
    public static boolean keyList(Screen screen, int keyCode) {
        UiDropdown<?> owner = openOn(screen);
        return owner != null && owner.popupKey(keyCode);
    }

    /** The open list, but only if it is one of this screen's widgets. */
    private static UiDropdown<?> openOn(Screen screen) {
        UiDropdown<?> owner = open;
        return owner != null && screen.children().contains(owner) ? owner : null;
    }

    /** Index of the current selection in {@code options}, or -1 when none matches. */
    private int selectedIndex(List<Option<T>> items) {
        T value = selected.get();
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).value(), value)) return i;
        }
        return -1;
    }

    private static int clampScroll(List<?> items, int wanted) {
        // Keeps scroll in [0, size - 8]. With 20 items the range is 0..12; with 5 items scroll is
        // always 0.
        return Math.max(0, Math.min(Math.max(0, items.size() - MAX_VISIBLE_ROWS), wanted));
    }

    private int visibleRows(List<?> items) {
        return Math.min(MAX_VISIBLE_ROWS, items.size());
    }

    private int popupHeight(List<?> items) {
        // 2 px padding above and below the rows. A full list is 8*14+4 = 116 px; 3 items make 46
        // px.
        return visibleRows(items) * ROW_HEIGHT + 4;
    }

    /** Top y of the popup: below the button when it fits, otherwise above it. */
    public int popupTop() {
        int height = popupHeight(options.get());
        int below = getY() + getHeight() + 2;
        // The popup must end at least 2 px above the screen bottom to open downward.
        if (below + height <= screenHeight - 2) return below;
        int above = getY() - 2 - height;
        // When neither side fits, the top is pinned 2 px from the screen top and may cover the
        // button.
        return Math.max(2, above);
    }

    /** Screen y of the centre of the row at {@code index} if it is visible, else -1. */
    public int rowCentreY(int index) {
        int row = index - scroll;
        if (row < 0 || row >= visibleRows(options.get())) return -1;
        // Rows start 2 px below the popup top. Row 1 centres at top + 2 + 14 + 7.
        return popupTop() + 2 + row * ROW_HEIGHT + ROW_HEIGHT / 2;
    }

    private int rowAt(double mouseX, double mouseY) {
        List<Option<T>> items = options.get();
        int top = popupTop() + 2;
        if (mouseX < getX() || mouseX >= getX() + getWidth() || mouseY < top) return -1;
        int row = (int) ((mouseY - top) / ROW_HEIGHT);
        // This also rejects points below the last visible row.
        if (row >= visibleRows(items)) return -1;
        int index = row + scroll;
        return index < items.size() ? index : -1;
    }

    private boolean insidePopup(double mouseX, double mouseY) {
        int top = popupTop();
        return mouseX >= getX() && mouseX < getX() + getWidth()
                && mouseY >= top && mouseY < top + popupHeight(options.get());
    }

    private void choose(int index) {
        List<Option<T>> items = options.get();
        // Closes before the callback, so onSelect may open another dropdown without it being
        // undone.
        close();
        if (index >= 0 && index < items.size()) {
            onSelect.accept(items.get(index).value());
        }
    }

    boolean popupClicked(double mouseX, double mouseY) {
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            choose(row);
            playDownSound(Minecraft.getInstance().getSoundManager());
        } else if (!insidePopup(mouseX, mouseY)) {
            close();
        }
        // Every click is consumed while a list is open, even one that closed it.
        return true;
    }

    boolean popupScrolled(double scrollY) {
        List<Option<T>> items = options.get();
        // Only the sign counts, so one notch moves one row whatever its magnitude. Positive
        // scrollY moves the list up.
        scroll = clampScroll(items, scroll - (int) Math.signum(scrollY));
        return true;
    }

    boolean popupKey(int keyCode) {
        List<Option<T>> items = options.get();
        // Escape closes, Up/Down move the highlight, Enter/keypad Enter/Space choose the highlighted row.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close();
        } else if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            int step = keyCode == GLFW.GLFW_KEY_UP ? -1 : 1;
            // Clamps to the rows; with no items it settles at 0, which choose then ignores.
            highlighted = Math.max(0, Math.min(items.size() - 1, highlighted + step));
            if (highlighted < scroll) scroll = highlighted;
            // Keeps the highlight in view. Highlight 8 with scroll 0 makes scroll 1.
            if (highlighted >= scroll + MAX_VISIBLE_ROWS) scroll = highlighted - MAX_VISIBLE_ROWS + 1;
        } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_SPACE) {
            choose(highlighted);
        }
        // Consumed whatever happened, so keys never reach the screen under an open list.
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The same click toggles, so a second press on the button closes its own list.
        if (isOpen()) close();
        else open();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Only a focused button reacts to keys.
        if (!isFocused()) return false;
        // The choose keys and the down key open the list.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_DOWN) {
            open();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float a) {
        UiGraphics g = UiGraphics.of(raw);
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // An open list keeps its button lit even when the pointer has left it.
        boolean lit = isHovered() || isOpen();

        UiDraw.roundRect(g, x, y, w, h, 3.5, lit ? theme.surfaceHover() : theme.surfaceRaised());

        List<Option<T>> items = options.get();
        // With no matching option the button shows no label, only the chevron.
        int current = selectedIndex(items);
        if (current >= 0) {
            // Stop short of the chevron so a long label ellipsizes before it.
            String label = UiText.ellipsize(font, items.get(current).label().getString(), w - 24);
            g.text(font, label, x + 7, y + (h - 8) / 2 + 1, theme.text());
        }

        UiDraw.iconCentred(g, isOpen() ? UiIcon.UP : UiIcon.DOWN, x + w - 9, y + h / 2.0, 9, theme.muted());

        // The focus underline appears only when no hover or open state already marks the button.
        if (isFocused() && !isHovered() && !isOpen()) {
            UiDraw.roundRect(g, x, y + h - 1, w, 1, 0.5, theme.accent());
        }
    }

    /** The popup body; called from {@link #drawList}'s overlay pass. */
    void drawPopup(UiGraphics g, int mouseX, int mouseY) {
        List<Option<T>> items = options.get();
        // A list whose options emptied while open closes itself on the next draw.
        if (items.isEmpty()) {
            close();
            return;
        }
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int w = getWidth();
        int top = popupTop();
        int h = popupHeight(items);

        // The border and body are drawn after beginOverlay so they cover widgets drawn earlier.
        g.beginOverlay();
        UiDraw.roundRect(g, x - 1, top - 1, w + 2, h + 2, 4, theme.border());
        UiDraw.roundRect(g, x, top, w, h, 3.5, theme.surface());

        scroll = clampScroll(items, scroll);
        int current = selectedIndex(items);
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < visibleRows(items); row++) {
            int index = row + scroll;
            int rowY = top + 2 + row * ROW_HEIGHT;
            // Pointer hover wins. The keyboard highlight shows only while the pointer is on no
            // row.
            boolean lit = index == hovered || (hovered < 0 && index == highlighted);
            if (lit) UiDraw.roundRect(g, x + 2, rowY, w - 4, ROW_HEIGHT, 2.5, theme.surfaceRaised());
            if (index == current) {
                UiDraw.iconCentred(g, UiIcon.CHECK, x + 9, rowY + ROW_HEIGHT / 2.0, 9, theme.accent());
            }
            String label = UiText.ellipsize(font, items.get(index).label().getString(), w - 26);
            g.text(font, label, x + 17, rowY + (ROW_HEIGHT - 8) / 2 + 1,
                    index == current ? theme.text() : theme.tabHoverInk());
        }

        // A scroll thumb on the popup's right edge, only when there is more than fits.
        if (items.size() > MAX_VISIBLE_ROWS) {
            int track = h - 4;
            // The thumb is never under 6 px, so very long lists keep a grabbable thumb.
            int thumb = Math.max(6, track * MAX_VISIBLE_ROWS / items.size());
            // Example: 20 items, h = 116, track 112, thumb 112*8/20 = 44. At the last scroll, 12,
            // thumbY = top + 2 + 68, so it ends at the track bottom.
            int thumbY = top + 2 + (track - thumb) * scroll / Math.max(1, items.size() - MAX_VISIBLE_ROWS);
            UiDraw.roundRect(g, x + w - 4, thumbY, 2, thumb, 1, theme.muted());
        }
        g.endOverlay();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        List<Option<T>> items = options.get();
        // While open, narration follows the keyboard highlight instead of the stored choice.
        int current = isOpen() ? highlighted : selectedIndex(items);
        // An out-of-range index narrates an empty value instead of throwing.
        Component value = current >= 0 && current < items.size() ? items.get(current).label() : Component.empty();
        output.add(NarratedElementType.TITLE, Component.translatable("armalib_ui.choice_narration", getMessage(), value));
        output.add(NarratedElementType.USAGE, Component.translatable(isOpen()
                ? "armalib_ui.dropdown_open_usage" : "armalib_ui.dropdown_usage"));
    }
}
