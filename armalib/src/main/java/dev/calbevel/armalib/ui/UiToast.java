package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

/**
 * A themed toast: a framed card with an icon (or cover art, when a URL is
 * given) and up to three text lines. {@link #builder(Object)} with the same
 * token updates the visible toast in place instead of stacking a second one.
 */
public final class UiToast implements Toast {

    public static final int WIDTH = 200;
    public static final int HEIGHT = 40;
    private static final int ART_WIDTH = 44;
    private static final int ART_HEIGHT = 30;

    private final Object token;
    private Content content;

    private long shownAt;
    private boolean restarted = true;

    private UiToast(Object token, Content content) {
        this.token = token;
        this.content = content;
    }

    public static Builder builder(Object token) {
        return new Builder(token);
    }

    @Override
    public Object getToken() {
        return token;
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public Toast.Visibility render(GuiGraphicsExtractor raw, ToastComponent component, long timeSinceLastVisible) {
        // shownAt is taken on the first render after creation or after an update. Each update
        // therefore restarts the full lifetime rather than continuing the old one.
        if (restarted) {
            shownAt = timeSinceLastVisible;
            restarted = false;
        }
        draw(UiGraphics.of(raw), component.getMinecraft().font);
        // Lifetime scaled by the toast component's display-time multiplier.
        double lifetime = content.displayMillis * component.getNotificationDisplayTimeMultiplier();
        // The toast hides once the elapsed time since shownAt reaches the scaled lifetime.
        // Example: 5000 ms with a multiplier of 1.5 gives 7500 ms.
        return timeSinceLastVisible - shownAt < lifetime ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    private void draw(UiGraphics g, Font font) {
        // Reading content into a local once means every line in this frame comes from the same
        // Content, even if show() replaces it.
        Content c = content;
        Theme theme = c.theme;
        UiDraw.roundRect(g, 0, 0, WIDTH, HEIGHT, 5, theme.border());
        UiDraw.roundRect(g, 1, 1, WIDTH - 2, HEIGHT - 2, 4, theme.panel());

        int textX;
        // Artwork takes precedence over the icon when artwork returns non-null. Text then starts
        // at 6 + 44 + 8 = 58; with an icon centred at x 18 it starts at 36, and with neither at
        // 11.
        if (UiDraw.artwork(g, c.artworkUrl, 6, 5, ART_WIDTH, ART_HEIGHT, 3, theme.panel()) != null) {
            textX = 6 + ART_WIDTH + 8;
        } else if (c.icon != null) {
            UiDraw.iconCentred(g, c.icon, 6 + 12, HEIGHT / 2.0, 16, theme.accent());
            textX = 11 + 25;
        } else {
            textX = 11;
        }
        // A 7 px right margin remains. With artwork the lines get 200 - 58 - 7 = 135 px.
        int textWidth = WIDTH - textX - 7;

        // The lines sit at y 6, 17 and 28. The heading is not ellipsized. An empty subtitle is
        // skipped, but an empty title is still drawn.
        if (c.heading != null) g.text(font, c.heading, textX, 6, theme.accent());
        if (c.title != null) g.text(font, UiText.ellipsize(font, c.title, textWidth), textX, 17, theme.text());
        if (c.subtitle != null && !c.subtitle.isEmpty()) {
            g.text(font, UiText.ellipsize(font, c.subtitle, textWidth), textX, 28, theme.muted());
        }
    }

    /** Staged toast contents; icon, artwork and the text lines are all optional. */
    public static final class Builder {
        private final Object token;
        private Theme theme = Theme.DEFAULT;
        private UiIcon icon;
        private Component heading;
        private String title;
        private String subtitle;
        private String artworkUrl;
        /**
         * The default is 5000 ms, before the toast component's multiplier is applied.
         */
        private long displayMillis = 5000;

        private Builder(Object token) {
            // The token is required because it is what matches an update to the toast already on
            // screen.
            this.token = Objects.requireNonNull(token, "token");
        }

        public Builder theme(Theme value) {
            this.theme = Objects.requireNonNull(value);
            return this;
        }

        public Builder icon(UiIcon value) {
            this.icon = value;
            return this;
        }

        /** Top line, in the accent colour. */
        public Builder heading(Component value) {
            this.heading = value;
            return this;
        }

        /** Middle line, in the text colour. */
        public Builder title(String value) {
            this.title = value;
            return this;
        }

        /** Bottom line, muted: supporting detail. */
        public Builder subtitle(String value) {
            this.subtitle = value;
            return this;
        }

        /** Cover-art URL, shown in place of the icon when it can be drawn. */
        public Builder artwork(String value) {
            this.artworkUrl = value;
            return this;
        }

        public Builder displayMillis(long value) {
            this.displayMillis = value;
            return this;
        }

        /** Queue the toast, or update the matching one if its token is already visible. */
        public void show() {
            Content content = new Content(theme, icon, heading, title, subtitle, artworkUrl, displayMillis);
            ToastComponent toasts = Minecraft.getInstance().getToasts();
            // The lookup is by UiToast.class and token. A match gets its content swapped and its
            // lifetime restarted instead of a second toast being queued.
            UiToast existing = toasts.getToast(UiToast.class, token);
            if (existing != null) {
                existing.content = content;
                existing.restarted = true;
            } else {
                toasts.addToast(new UiToast(token, content));
            }
        }
    }

    /**
     * Immutable record: a single assignment swaps every field of a visible toast together.
     */
    private record Content(Theme theme, UiIcon icon, Component heading, String title, String subtitle,
                            String artworkUrl, long displayMillis) {
    }
}
