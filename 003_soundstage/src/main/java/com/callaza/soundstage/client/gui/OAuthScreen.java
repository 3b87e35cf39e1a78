/*
 * Shows a fixed-size window with a link and a code to enter there, plus buttons that open the link
 * and copy the code, and a status line reporting which of the two was last used. build places both
 * buttons right-aligned on one row. drawContent redraws all the text each frame and shows the
 * status once either button has replaced its initial empty value.
 */
package com.callaza.soundstage.client.gui;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiText;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class OAuthScreen extends UiScreen {

    static final Theme THEME = ScreenTheme.THEME;

    private static final int WINDOW_WIDTH = 340;
    private static final int WINDOW_HEIGHT = 180;

    private final String url;
    private final String code;
    /**
     * Starts empty, and drawContent skips the status line while its text is empty.
     */
    private class_2561 status = class_2561.method_43473();

    public OAuthScreen(String url, String code) {
        super(class_2561.method_43471("gui.soundstage.oauth.title"), UiIcon.LOCK, THEME,
                null, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.url = url;
        this.code = code;
    }

    @Override
    protected void build() {
        int buttonY = panelY() + WINDOW_HEIGHT - 28;

        class_2561 open = class_2561.method_43471("gui.soundstage.oauth.open_browser");
        int openWidth = UiButton.widthFor(open, false, 0, 10);
        // The open button is flush with the right edge and the copy button sits 6 px to its left,
        // both on the row 28 px above the bottom of the window.
        method_37063(new UiButton(THEME, right() - openWidth, buttonY, openWidth, 18,
                UiButton.Look.PRIMARY, () -> {
            class_156.method_668().method_670(url);
            status = class_2561.method_43471("gui.soundstage.oauth.opened");
        }).label(open));

        class_2561 copy = class_2561.method_43471("gui.soundstage.oauth.copy_code");
        int copyWidth = UiButton.widthFor(copy, false, 0, 10);
        method_37063(new UiButton(THEME, right() - openWidth - 6 - copyWidth, buttonY, copyWidth, 18,
                UiButton.Look.PILL, () -> {
            class_310.method_1551().field_1774.method_1455(code);
            status = class_2561.method_43471("gui.soundstage.oauth.copied");
        }).label(copy));
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = bodyY();
        int contentRight = right();

        // Step one: visit the link.
        g.text(field_22793, class_2561.method_43471("gui.soundstage.oauth.instructions"),
                left(), y, THEME.muted());
        g.text(field_22793, class_2561.method_43471("gui.soundstage.oauth.url"),
                left(), y + 18, THEME.text());
        UiDraw.roundRect(g, left(), y + 29, contentRight - left(), 18, 4, THEME.surface());
        // The link is ellipsized to the box width less 12, leaving 6 px of padding on each side.
        g.text(field_22793, UiText.ellipsize(field_22793, url, contentRight - left() - 12), left() + 6, y + 34,
                THEME.accent());

        // Step two: enter the code, drawn at double size.
        g.text(field_22793, class_2561.method_43471("gui.soundstage.oauth.code"),
                left(), y + 56, THEME.text());
        // Drawing the surface rectangle 1 px inside the warm one leaves a 1 px warm outline.
        UiDraw.roundRect(g, left(), y + 67, contentRight - left(), 26, 5, THEME.warm());
        UiDraw.roundRect(g, left() + 1, y + 68, contentRight - left() - 2, 24, 4, THEME.surface());

        g.pushPose();
        // Translating to the horizontal middle and drawing at minus half the unscaled text width
        // centres the code, because the scale doubles both the offset and the text.
        g.translate((left() + contentRight) / 2.0, y + 72, 0);
        g.scale(2.0f, 2.0f);
        g.text(field_22793, code, -field_22793.method_1727(code) / 2, 0, THEME.text());
        g.popPose();

        // The status is drawn at the left, in the button row's band, 5 px below the top of the
        // buttons.
        if (!status.getString().isEmpty()) {
            g.text(field_22793, status, left(), panelY() + WINDOW_HEIGHT - 23, THEME.success());
        }
    }
}
