package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One shape for every calbevel panel: a dimmed game behind, a rounded panel with a header strip,
 * and a close button in the header.
 *
 * <p>What the shape provides in every subclass: the icon and title in the header, the close
 * button ({@link #onClose()} returns to the parent), the background drawn under the widgets, then
 * the {@link #drawContent} pass, then the widgets, then {@link #drawOver} for things painted on
 * top of them, then any open dropdown list.
 *
 * <p>Content widgets go through {@link #addRenderableWidget} as usual and should be positioned in
 * {@link #build()}; panel geometry comes from the geometry helpers below (live, so widgets built
 * there follow the current window size).
 */
public abstract class UiScreen extends Screen {

    /** Header strip height. */
    public static final int HEADER_HEIGHT = 24;

    /** Inner padding, left/right/bottom. */
    public static final int PADDING = 12;

    /** Panel corner radius. */
    public static final double CORNER = 5.0;

    private final UiIcon icon;
    protected final Theme theme;
    protected final Screen parent;
    protected final int panelWidth, panelHeight;

    protected UiScreen(Component title, UiIcon icon, Theme theme, Screen parent,
                       int panelWidth, int panelHeight) {
        super(title);
        this.icon = icon;
        this.theme = theme;
        this.parent = parent;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
    }

    public Theme theme() {
        return theme;
    }

    // Panel geometry — live functions, valid during build() and every draw pass.

    protected int panelW() {
        // The panel shrinks to leave at least a 4-pixel margin on each side. At a width of 300, a
        // 400-wide panel becomes 292.
        return Math.min(panelWidth, width - 8);
    }

    protected int panelH() {
        return Math.min(panelHeight, height - 8);
    }

    protected int panelX() {
        return (width - panelW()) / 2;
    }

    protected int panelY() {
        return Math.max(4, (height - panelH()) / 2);
    }

    /** Where content starts, below the header with a small gap. */
    protected int bodyY() {
        return panelY() + HEADER_HEIGHT + 8;
    }

    /** Left/right/bottom edges of the content area (inside the padding). */
    protected int left() {
        return panelX() + PADDING;
    }

    protected int right() {
        return panelX() + panelW() - PADDING;
    }

    protected int bottom() {
        return panelY() + panelH() - PADDING;
    }

    @Override
    protected final void init() {
        super.init();
        // The dropdown state is set up before build(), so widgets built there find it ready on
        // every re-init.
        UiDropdown.screenInit(this);
        build();
        // The close button in the header's top-right corner.
        addRenderableWidget(new UiButton(theme, panelX() + panelW() - 22, panelY() + 4, 16, 16, UiButton.Look.ICON,
                this::onClose).icon(UiIcon.CLOSE).iconSize(9.0).tooltip(Component.translatable("armalib_ui.close")));
    }

    /** Builds and positions the widgets; called every {@code init}, i.e. on every resize. */
    protected abstract void build();

    /** The content pass: labels, fields, inset showcases — everything but the widgets. */
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** Drawn after the widgets: tooltips, drag ghosts, overlays that must cover. */
    protected void drawOver(UiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** The whole chrome, drawn under the widget pass; subclasses fill content in {@link #drawContent}. */
    public void extractBackground(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);
        // The whole-screen backdrop behind the panel.
        g.fill(0, 0, width, height, theme.backdrop());
        drawFrame(g, theme, panelX(), panelY(), panelW(), panelH());
        // The 12-pixel icon at offset 6 is centred in the 24-pixel header.
        UiDraw.icon(g, icon, panelX() + 9, panelY() + 6, 12.0, theme.accent());
        // The title starts at 27 after the icon. Ellipsizing to panelW() - 60 keeps it clear of
        // the close button.
        g.text(font, UiText.ellipsize(font, title.getString(), panelW() - 60),
                panelX() + 27, panelY() + 8, theme.text());
        drawContent(g, mouseX, mouseY, partialTick);
    }

    /** Widgets first, then the pass on top — so {@link #drawOver overlays} cover them. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        // drawOver runs after super, so overlays land on top of the widgets. The dropdown list
        // then follows it.
        super.extractRenderState(raw, mouseX, mouseY, partialTick);
        UiGraphics g = UiGraphics.of(raw);
        drawOver(g, mouseX, mouseY, partialTick);
        // The open list goes last, so nothing renders over a dropdown.
        UiDropdown.drawList(this, g, mouseX, mouseY);
    }

    // Open lists get first claim on clicks, wheel and keys, before any widget underneath.

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // An open list consumes the click before super, so a widget under the list never receives
        // it.
        if (UiDropdown.clickList(this, event.x(), event.y())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (UiDropdown.scrollList(this, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (UiDropdown.keyList(this, event.key())) return true;
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // However the screen goes away, no dropdown list stays open.
        UiDropdown.closeAny();
        super.removed();
    }

    // The chrome, as statics, so it can be repainted outside a screen.

    /** The panel: rounded body and header strip, a seam under the strip. */
    public static void drawFrame(UiGraphics g, Theme theme, int x, int y, int width, int height) {
        UiDraw.roundRect(g, x, y, width, height, CORNER, theme.panel());
        UiDraw.roundTop(g, x, y, width, HEADER_HEIGHT, CORNER, theme.header());
        // The seam is the header's last pixel row, drawn over the header fill.
        g.fill(x, y + HEADER_HEIGHT - 1, x + width, y + HEADER_HEIGHT, theme.border());
    }

    /** The close behaviour every calbevel sub-screen shares: back to the parent. */
    public void onClose() {
        // minecraft is null until the screen is initialised, so an early close does nothing.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    public boolean isPauseScreen() {
        return false;
    }

    // Conventions every screen spells the same way, as helpers:

    /** A section heading with its rule — {@link UiText#heading} bound to this screen's font and theme. */
    protected void heading(UiGraphics g, Component label, int x, int y, int right) {
        UiText.heading(g, font, theme, label, x, y, right);
    }

    /** A wrapped, height-limited paragraph — {@link UiText#paragraph} bound to this screen's font. */
    protected int paragraph(UiGraphics g, Component text, int x, int y, int maxWidth, int maxLines, int argb) {
        return UiText.paragraph(g, font, text, x, y, maxWidth, maxLines, argb);
    }

    /**
     * Paints the shared look for an {@link EditBox} already placed: a themed bordered well around
     * it, with the value, cursor and highlight left to the box's own render. Inactive boxes rest
     * on the panel colour, active ones on the surface colour; the border takes the accent on focus.
     */
    public static void fieldBox(UiGraphics g, Theme theme, EditBox field) {
        // The well extends 6 pixels beyond the box horizontally, 5 above and 3 below. A 10-high
        // box gets an 18-high well.
        int x = field.getX() - 6, y = field.getY() - 5;
        int w = field.getWidth() + 12, h = field.getHeight() + 8;
        UiDraw.roundRect(g, x, y, w, h, 4.0, field.isFocused() ? theme.accent() : theme.border());
        // The second rect inset by 1 leaves a 1-pixel border. Its radius drops by 1 to follow the
        // outer curve.
        UiDraw.roundRect(g, x + 1, y + 1, w - 2, h - 2, 3.0,
                field.isActive() ? theme.surface() : theme.panel());
    }

    /**
     * Builds a borderless {@link EditBox} coloured from the theme, inset 6 from {@code x} and 5
     * from {@code y} so it sits inside the well {@link #fieldBox} draws around it. Register it with
     * {@link #addRenderableWidget}, then call {@link #fieldBox} from {@link #drawContent} each frame.
     */
    protected EditBox field(int x, int y, int width, Component name) {
        // These offsets match fieldBox, so the well comes out at exactly (x, y), width wide and 18
        // high.
        EditBox field = new EditBox(font, x + 6, y + 5, width - 12, 10, name);
        field.setBordered(false);
        field.setTextColor(theme.text());
        field.setTextColorUneditable(theme.dim());
        return field;
    }

    /** Whether {@code mouseX,mouseY} is inside the rectangle — the one hit test for custom hitboxes. */
    public static boolean inside(double mouseX, double mouseY, double x, double y, double w, double h) {
        // Right and bottom edges are excluded, so two rectangles that touch never both take the
        // same point.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
