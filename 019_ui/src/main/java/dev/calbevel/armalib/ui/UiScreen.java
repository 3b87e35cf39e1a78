package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A framed panel centred on a dimmed backdrop: a header bar with the given
 * icon and the title, a close button, then free-form content.
 *
 * <p>Override {@link #build()} to create widgets or {@link #drawContent} to
 * draw procedurally each frame. {@link #m_6375_}, {@link #m_6050_} and
 * {@link #m_7933_} forward to an open dropdown list first, so content should
 * be laid out from {@link #bodyY()} down.
 */
public abstract class UiScreen extends Screen {

    /** Height of the framed header bar. */
    public static final int HEADER_HEIGHT = 24;
    /** Inner padding from the panel edge. */
    public static final int PADDING = 12;
    /** Corner radius of the framed panels. */
    public static final double CORNER = 5;

    private final UiIcon icon;
    protected final Theme theme;
    protected final Screen parent;
    protected final int panelWidth;
    protected final int panelHeight;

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

    /** Panel width, clamped to the window. */
    protected int panelW() {
        // Keeps at least 4 px free on each side. With panelWidth 300 and f_96543_ 250 the panel is
        // 242 wide, so no panel is wider than the window.
        return Math.min(panelWidth, this.f_96543_ - 8);
    }

    /** Panel height, clamped to the window. */
    protected int panelH() {
        return Math.min(panelHeight, this.f_96544_ - 8);
    }

    protected int panelX() {
        // Centred horizontally. The clamp in panelW() already leaves a 4 px margin here, so no
        // extra floor is needed.
        return (this.f_96543_ - panelW()) / 2;
    }

    protected int panelY() {
        // The panel top is never above y 4. Example: f_96544_ 200 and panelHeight 120 give y 40.
        return Math.max(4, (this.f_96544_ - panelH()) / 2);
    }

    /** Top of the content area, below the header. */
    protected int bodyY() {
        // Content starts 8 px below the header bar. With panelY() 40 that is 40 + 24 + 8 = 72.
        return panelY() + HEADER_HEIGHT + 8;
    }

    protected int left() {
        return panelX() + PADDING;
    }

    protected int right() {
        // right() and bottom() are edge coordinates inset by PADDING, not sizes.
        return panelX() + panelW() - PADDING;
    }

    protected int bottom() {
        return panelY() + panelH() - PADDING;
    }

    @Override
    protected final void m_7856_() {
        // UiDropdown.screenInit(this) runs before build(). The close button is added after the
        // widgets from build(), so all of them are recreated together on every re-initialisation.
        super.m_7856_();
        UiDropdown.screenInit(this);
        build();
        // The close button is 16 px square, 22 px in from the panel's right edge and 4 px below
        // its top.
        m_142416_(new UiButton(theme, panelX() + panelW() - 22, panelY() + 4, 16, 16,
                UiButton.Look.ICON, this::m_7379_)
                .icon(UiIcon.CLOSE).iconSize(9)
                .tooltip(Component.m_237115_("armalib_ui.close")));
    }

    /** Create widgets here, once per (re)initialisation. */
    protected abstract void build();

    /** Procedural content drawn under the widgets. */
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draw on top of the widgets (e.g. the tooltip of a custom control). */
    protected void drawOver(UiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    public void renderBackground(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);
        g.fill(0, 0, this.f_96543_, this.f_96544_, theme.backdrop());
        drawFrame(g, theme, panelX(), panelY(), panelW(), panelH());
        // A 12 px icon centred in the 24 px header sits at (24 - 12) / 2 = 6 px down.
        UiDraw.icon(g, icon, panelX() + PADDING - 3, panelY() + (HEADER_HEIGHT - 12) / 2,
                12, theme.accent());
        g.text(this.f_96547_,
                UiText.ellipsize(this.f_96547_, this.f_96539_.getString(), panelW() - PADDING * 2 - 36),
                panelX() + PADDING + 15, panelY() + 8,
                theme.text());
        // drawContent runs here, before super.m_88315_, so procedural content always lies under
        // the widgets.
        drawContent(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_88315_(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        // Drawing order is chrome and content, then widgets, then drawOver, then the open dropdown
        // list. The list is drawn last so that it covers everything else.
        renderBackground(raw, mouseX, mouseY, partialTick);
        super.m_88315_(raw, mouseX, mouseY, partialTick);
        UiGraphics g = UiGraphics.of(raw);
        drawOver(g, mouseX, mouseY, partialTick);
        UiDropdown.drawList(this, g, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open dropdown list sees the click first. Returning true keeps the click from reaching
        // widgets underneath the list.
        if (UiDropdown.clickList(this, mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (UiDropdown.scrollList(this, scrollY)) return true;
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (UiDropdown.keyList(this, keyCode)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // Any open dropdown is closed before the screen is left, since closeAny takes no screen
        // argument.
        UiDropdown.closeAny();
        super.m_7861_();
    }

    /** Draw the standard panel with its header bar. */
    public static void drawFrame(UiGraphics g, Theme theme, int x, int y, int w, int h) {
        UiDraw.roundRect(g, x, y, w, h, CORNER, theme.panel());
        UiDraw.roundTop(g, x, y, w, HEADER_HEIGHT, CORNER, theme.header());
        g.fill(x, y + HEADER_HEIGHT - 1, x + w, y + HEADER_HEIGHT, theme.border());
    }

    @Override
    public void m_7379_() {
        // Switches back to parent instead of closing outright. Nothing happens while f_96541_ is
        // null.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Section heading: label followed by a hairline up to {@code right}. */
    protected void heading(UiGraphics g, Component label, int x, int y, int right) {
        UiText.heading(g, this.f_96547_, theme, label, x, y, right);
    }

    /** Wrapped read-only text block. Returns the height used. */
    protected int paragraph(UiGraphics g, Component text, int x, int y, int maxWidth, int maxLines, int argb) {
        return UiText.paragraph(g, this.f_96547_, text, x, y, maxWidth, maxLines, argb);
    }

    /** Themed frame for a borderless {@link EditBox}, drawn 12 px wider and 8 px taller than the box. */
    public static void fieldBox(UiGraphics g, Theme theme, net.minecraft.client.gui.components.EditBox field) {
        // These offsets mirror field(). For field(x, y, 100, ...) the box sits at x+6, y+5 and is
        // 88 by 10, so this frame covers x, y, 100 by 18.
        int x = field.m_252754_() - 6;
        int y = field.m_252907_() - 5;
        int width = field.m_5711_() + 12;
        int height = field.m_93694_() + 8;
        // The outer rect becomes a 1 px ring under the inner fill. It uses the accent colour when
        // m_93696_() is true and the border colour otherwise.
        UiDraw.roundRect(g, x, y, width, height, 4, field.m_93696_() ? theme.accent() : theme.border());
        UiDraw.roundRect(g, x + 1, y + 1, width - 2, height - 2, 3,
                field.m_142518_() ? theme.surface() : theme.panel());
    }

    /** A borderless {@link EditBox} ready to sit inside a {@link #fieldBox}. */
    protected EditBox field(int x, int y, int width, Component name) {
        EditBox field = new EditBox(this.f_96547_, x + 6, y + 5, width - 12, 10, name);
        field.m_94182_(false);
        field.m_94202_(theme.text());
        field.m_94205_(theme.dim());
        return field;
    }

    public static boolean inside(double mouseX, double mouseY, double x, double y, double w, double h) {
        // The rectangle is half-open: a point on the right or bottom edge counts as outside, so
        // two adjacent rectangles never both claim it.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
