/*
 * Shows a device-code sign-in prompt: the verification address and the code to enter, plus buttons
 * that open the address in the browser and copy the code to the clipboard. build places both
 * buttons at the bottom right. Their click handlers replace a shared status message, which
 * drawContent draws each frame at the bottom left.
 */
package com.callaza.soundstage.client.gui;

import com.mojang.blaze3d.Blaze3D;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiText;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The device-code OAuth screen.
 *
 * <p>It shows where to go and the code to enter, with one-click buttons that open the verification page and
 * copy the code to the clipboard.</p>
 */
public class OAuthScreen extends UiScreen {

    static final Theme THEME = ScreenTheme.THEME;
    private static final int WINDOW_WIDTH = 340;
    private static final int WINDOW_HEIGHT = 180;

    private final String url;
    private final String code;
    /**
     * Empty until a button is clicked, and drawContent skips the status line while its text is
     * empty; each click overwrites the previous message.
     */
    private Component status = Component.empty();

    public OAuthScreen(String url, String code) {
        super(Component.translatable("gui.soundstage.oauth.title"), UiIcon.LOCK, THEME, null, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.url = url;
        this.code = code;
    }

    @Override
    protected void build() {
        // The button row sits 28 px above the panel's bottom edge, and the status line at 23 px
        // shares that band to the left of the buttons.
        int y = panelY() + WINDOW_HEIGHT - 28;
        Component openLabel = Component.translatable("gui.soundstage.oauth.open_browser");
        int openWidth = UiButton.widthFor(openLabel, false, 0, 10);
        addRenderableWidget(new UiButton(THEME, right() - openWidth, y, openWidth, 18, UiButton.Look.PRIMARY,
                () -> {
                    // URI.create throws IllegalArgumentException on a malformed url, so the status
                    // changes only once openUri has been reached.
                    Blaze3D.openUri(URI.create(url));
                    status = Component.translatable("gui.soundstage.oauth.opened");
                }).label(openLabel));
        Component copyLabel = Component.translatable("gui.soundstage.oauth.copy_code");
        int copyWidth = UiButton.widthFor(copyLabel, false, 0, 10);
        // The copy button sits left of the open button with a 6 px gap, and both widths come from
        // their labels, so longer translations push it further left.
        addRenderableWidget(new UiButton(THEME, right() - openWidth - 6 - copyWidth, y, copyWidth, 18, UiButton.Look.PILL,
                () -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(code);
                    status = Component.translatable("gui.soundstage.oauth.copied");
                }).label(copyLabel));
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = bodyY();
        g.text(font, Component.translatable("gui.soundstage.oauth.instructions"), left(), y, THEME.muted());

        g.text(font, Component.translatable("gui.soundstage.oauth.url"), left(), y + 18, THEME.text());
        UiDraw.roundRect(g, left(), y + 29, right() - left(), 18, 4, THEME.surface());
        // Ellipsized to the box width less 6 px of padding on each side.
        g.text(font, UiText.ellipsize(font, url, right() - left() - 12), left() + 6, y + 34, THEME.accent());

        g.text(font, Component.translatable("gui.soundstage.oauth.code"), left(), y + 56, THEME.text());
        UiDraw.roundRect(g, left(), y + 67, right() - left(), 26, 5, THEME.warm());
        UiDraw.roundRect(g, left() + 1, y + 68, right() - left() - 2, 24, 4, THEME.surface());
        // The code is drawn at double size: translating to the horizontal centre before scaling
        // means x = -width/2 in scaled units centres it, and popPose keeps the scale off the
        // status line.
        g.pushPose();
        g.translate((left() + right()) / 2.0, y + 72, 0);
        g.scale(2.0f, 2.0f);
        g.text(font, code, -font.width(code) / 2, 0, THEME.text());
        g.popPose();

        if (!status.getString().isEmpty()) {
            g.text(font, status, left(), panelY() + WINDOW_HEIGHT - 23, THEME.success());
        }
    }
}
