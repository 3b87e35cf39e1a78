package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A themed button for immediate-mode UIs.
 *
 * <p>It keeps {@link AbstractWidget} for position, size and input, and adds:
 * <ul>
 *   <li>the surface is a {@link Look} value chosen at construction, so hover,
 *       the selected state and disabled are handled in one place;</li>
 *   <li>selection and accent are first-class ({@link #selected} / {@link
 *       #accent});</li>
 *   <li>icon, label, tooltip, selection and enabled state are suppliers read
 *       every frame, and the tooltip is swapped when its text changes.</li>
 * </ul>
 */
public final class UiButton extends AbstractWidget {
    /** How the button is dressed. Callers pick a look, they do not re-paint one. */
    public enum Look {
        /** Bare glyph, no surface; a surface only on hover. */
        ICON,
        /** A filled circle with a knockout glyph -- a play button. */
        PLAY,
        /** A raised rounded surface carrying its own label. */
        PILL,
        /** As {@link #PILL}, but filled with the accent. */
        PRIMARY,
        /** Accent text with no surface, aligned to the right edge. */
        LINK,
        /** Text with no surface, underlined in the accent when selected. */
        TAB
    }

    private final Theme theme;
    private final Look look;
    private final Runnable onPress;

    private Supplier<UiIcon> icon = () -> null;
    private Supplier<Component> label = () -> null;
    private Supplier<Component> tooltip = () -> null;
    private BooleanSupplier selected = () -> false;
    private BooleanSupplier enabled = () -> true;

    private double iconSize = 10.0;

    /** The accent this button renders in; the theme's unless {@link #accent} chose one. */
    private int accent;

    private boolean accentChosen;

    /** The tooltip currently installed, so an unchanged one is not rebuilt per frame. */
    private String shownTooltip;

    public UiButton(Theme theme, int x, int y, int width, int height, Look look, Runnable onPress) {
        super(x, y, width, height, Component.empty());
        this.theme = theme;
        this.accent = theme.accent();
        this.look = look;
        this.onPress = onPress;
    }

    public UiButton icon(UiIcon value) {
        // The value is captured once; use the Supplier overload for a glyph that changes.
        this.icon = () -> value;
        return this;
    }

    public UiButton icon(Supplier<UiIcon> value) {
        this.icon = value;
        return this;
    }

    public UiButton iconSize(double size) {
        this.iconSize = size;
        return this;
    }

    /**
     * The button's text.
     *
     * <p>A {@code null} label renders an icon-only button.
     */
    public UiButton label(Component value) {
        this.label = () -> value;
        return this;
    }

    public UiButton label(Supplier<Component> value) {
        this.label = value;
        return this;
    }

    public UiButton tooltip(Supplier<Component> value) {
        this.tooltip = value;
        return this;
    }

    public UiButton tooltip(Component value) {
        return tooltip(() -> value);
    }

    public UiButton selected(BooleanSupplier value) {
        this.selected = value;
        return this;
    }

    public UiButton enabled(BooleanSupplier value) {
        this.enabled = value;
        return this;
    }

    /** Override the theme's accent for this button. */
    public UiButton accent(int argb) {
        this.accent = argb;
        this.accentChosen = true;
        return this;
    }

    /** The glyph goes after the text instead of before it. */
    public UiButton iconAfter() {
        // This changes only drawContent's order, not the measured width.
        this.iconAfter = true;
        return this;
    }

    private boolean iconAfter;

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The supplier is checked again on press, since enabled can change between a frame and a
        // click.
        if (enabled.getAsBoolean()) {
            onPress.run();
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshed from the supplier every frame before anything below reads it.
        active = enabled.getAsBoolean();

        // Narration reads the label, falling back to the tooltip for an
        // icon-only button so it does not say nothing.
        Component text = label.get();
        Component tip = tooltip.get();
        setMessage(text != null ? text : tip != null ? tip : Component.empty());

        // Only rebuild the tooltip when its text changed.
        String tipText = tip == null ? null : tip.getString();
        // Compared by string, so a fresh Component with the same text does not rebuild the tooltip
        // each frame.
        if (!Objects.equals(tipText, shownTooltip)) {
            shownTooltip = tipText;
            setTooltip(tip == null ? null : Tooltip.create(tip));
        }

        UiGraphics g = UiGraphics.of(graphics);
        // A disabled button is never hot.
        boolean hot = active && isHoveredOrFocused();
        boolean on = selected.getAsBoolean();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        UiIcon glyph = icon.get();
        Font font = Minecraft.getInstance().font;

        switch (look) {
            case ICON -> {
                if (hot) {
                    UiDraw.roundRect(g, x, y, w, h, 3, theme.surfaceHover());
                }
                // Precedence: disabled beats selected, which beats hover, which beats the idle
                // colour.
                int colour = !active ? theme.dim()
                        : on ? accent
                        : hot ? theme.text()
                        : theme.muted();
                if (glyph != null) {
                    UiDraw.iconCentred(g, glyph, x + w / 2.0, y + h / 2.0, iconSize, colour);
                }
                if (on && look == Look.ICON) {
                    UiDraw.circle(g, x + w / 2.0, y + h - 1.5, 0.9, accent);
                }
            }
            case PLAY -> {
                // The radius is half the shorter side, so the circle always fits the cell.
                UiDraw.circle(g, x + w / 2.0, y + h / 2.0, Math.min(w, h) / 2.0,
                        !active ? theme.dim() : hot ? 0xFFFFFFFF : 0xFFE6EBF0);
                // A play triangle sits a touch right of its cell's centre to look centred.
                double nudge = glyph == UiIcon.PLAY ? iconSize * 0.06 : 0.0;
                if (glyph != null) {
                    UiDraw.iconCentred(g, glyph, x + w / 2.0 + nudge, y + h / 2.0, iconSize, theme.panel());
                }
            }
            case PILL, PRIMARY -> {
                boolean primary = look == Look.PRIMARY;
                int fill = primary
                        ? (!active ? theme.surface() : hot ? theme.accentHover() : accent)
                        : (hot ? theme.surfaceHighest() : theme.surfaceRaised());
                // The corner radius is capped at 4, or half the height when that is smaller, so a
                // short pill gets fully round ends.
                UiDraw.roundRect(g, x, y, w, h, Math.min(4, h / 2.0), fill);
                int ink = primary ? (active ? theme.panel() : theme.dim())
                        : !active ? theme.dim()
                        : (on || (hot && accentChosen)) ? accent : theme.text();
                drawContent(g, font, glyph, text, x, y, w, h, ink);
            }
            case LINK -> {
                int ink = !active ? theme.dim() : hot ? theme.text() : accent;
                int textWidth = text == null ? 0 : font.width(text);
                // Same footprint as drawContent, right-aligned. For example, 10 + 3 + 40 = 53
                // starts the content at x + w - 53.
                double used = (glyph != null ? iconSize + (text != null ? 3 : 0) : 0) + textWidth;
                drawContent(g, font, glyph, text, (int) Math.round(x + w - used), y,
                        (int) Math.ceil(used), h, ink);
            }
            case TAB -> {
                int ink = on ? theme.text() : hot ? theme.tabHoverInk() : theme.muted();
                if (hot && !on) {
                    UiDraw.roundRect(g, x + 1, y + 3, w - 2, h - 6, 3, 0x30FFFFFF);
                }
                drawContent(g, font, glyph, text, x, y, w, h, ink);
                if (on) {
                    UiDraw.roundRect(g, x + 5, y + h - 2, w - 10, 2, 1, accent);
                }
            }
        }
    }

    /** Centre {@code glyph} and {@code text} as one run, glyph first unless {@link #iconAfter}. */
    private void drawContent(UiGraphics g, Font font, UiIcon glyph, Component text,
                             int x, int y, int w, int h, int ink) {
        int textWidth = text == null ? 0 : font.width(text);
        double gap = glyph != null && text != null ? 3 : 0;
        double iconWidth = glyph != null ? iconSize : 0;
        // Centres the whole run. For example, w=60, an icon of 10, a gap of 3 and text of 30 give
        // left = x + 8.5.
        double left = x + (w - (iconWidth + gap + textWidth)) / 2.0;
        double iconLeft = iconAfter ? left + textWidth + gap : left;
        double textLeft = iconAfter ? left : left + iconWidth + gap;
        if (glyph != null) {
            UiDraw.icon(g, glyph, iconLeft, y + (h - iconSize) / 2.0, iconSize, ink);
        }
        if (text != null) {
            // Centres an 8 px line with integer division. For example, h=20 puts the text at y +
            // 7.
            g.text(font, text, (int) Math.round(textLeft), y + (h - 8) / 2 + 1, ink);
        }
    }

    /**
     * The width a button of this content wants: the {@link #drawContent}
     * layout's own footprint, rounded up, plus {@code padding} each side.
     */
    public static int widthFor(Component text, boolean withIcon, double iconSize, int padding) {
        int textWidth = text == null ? 0 : Minecraft.getInstance().font.width(text);
        // This must stay in step with drawContent's layout, or the measured width and the drawn
        // content disagree.
        double inner = (withIcon ? iconSize : 0) + (withIcon && text != null ? 3 : 0) + textWidth;
        return (int) Math.ceil(inner) + padding * 2;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
