/*
 * Lets the player browse media names the server lists for a block position and queue one on it.
 * build sends a browse request, and replies arrive through updateResults, which ignores replies
 * for any other position. The shown subset is recomputed by MediaListing.filter whenever the query
 * or the listing changes, and the scroll then returns to the top. Clicking a row sends a queue
 * action for that name and returns to the parent screen.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;
import com.callaza.soundstage.network.MediaBrowseRequestC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.ScrollingText;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiText;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.Mth;
import net.minecraft.client.gui.screens.Screen;

public class MediaBrowseScreen extends UiScreen {

    static final Theme THEME = ScreenTheme.THEME;

    private static final int WINDOW_WIDTH = 320;
    private static final int WINDOW_HEIGHT = 220;
    private static final int SEARCH_Y = 32;
    private static final int LIST_TOP = 58;
    private static final int ROW_HEIGHT = 13;
    private static final int COUNT_WIDTH = 84;

    /**
     * Used for the request, for matching replies, and as the target of the queue action.
     */
    private final BlockPos pos;
    private final Screen parentScreen;

    private EditBox searchField;

    // Server-provided listing and the search-filtered subset.
    private List<String> allNames = List.of();
    private List<String> filtered = List.of();
    private boolean truncated = false;
    /**
     * Stays false until a reply for this position arrives. Until then the list shows the loading
     * text and has no scroll range.
     */
    private boolean received = false;

    private double scrollOffset = 0;
    private int maxScroll = 0;

    private final ScrollingText hoveredRowLine = new ScrollingText();

    public MediaBrowseScreen(BlockPos pos, Screen parentScreen) {
        super(
                Component.translatable("gui.soundstage.browse.title"),
                UiIcon.FOLDER,
                THEME, null,
                WINDOW_WIDTH, WINDOW_HEIGHT);
        this.pos = pos;
        this.parentScreen = parentScreen;
    }

    private int listTop() {
        return panelY() + LIST_TOP;
    }

    /**
     * The list ends 10 px above the window bottom, so it is 220 - 10 - 58 = 152 px tall and holds
     * 11 whole rows.
     */
    private int listBottom() {
        return panelY() + WINDOW_HEIGHT - 10;
    }

    protected void build() {
        searchField = field(
                left(), panelY() + SEARCH_Y, 206,
                Component.translatable("gui.soundstage.browse.search"));
        searchField.setMaxLength(200);
        searchField.setHint(Component.translatable("gui.soundstage.browse.search_hint"));
        // Each keystroke refilters the full listing and jumps back to the top.
        searchField.setResponder(query -> {
            filtered = MediaListing.filter(allNames, query);
            scrollOffset = 0;
        });
        addRenderableWidget(searchField);
        setInitialFocus(searchField);

        // Sent each time build runs.
        ClientNetwork.sendToServer(new MediaBrowseRequestC2SPacket(pos));
    }

    public void updateResults(MediaBrowseReplyS2CPacket payload) {
        if (!payload.pos.equals(pos)) {
            return;
        }
        received = true;
        allNames = payload.names;
        truncated = payload.truncated;
        // Filters with the current query, or with an empty one if the search field has not been
        // built yet.
        filtered = MediaListing.filter(allNames, searchField != null ? searchField.getValue() : "");
        scrollOffset = 0;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }

    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();

        // Search box and the right-aligned result count.
        fieldBox(g, THEME, searchField);
        if (received) {
            // When truncated, a fixed translated message is shown in place of the filtered count.
            net.minecraft.network.chat.Component count = truncated
                    ? Component.translatable("gui.soundstage.browse.truncated", 2000)
                    : Component.translatable("gui.soundstage.browse.count", filtered.size());
            g.text(font, count, right() - font.width(count),
                    y + SEARCH_Y + 5, THEME.dim());
        }

        int listY = listTop();
        int listBottom = listBottom();
        int listLeft = x + 10;
        int listRight = x + WINDOW_WIDTH - 10;

        UiDraw.roundRect(g, listLeft, listY - 2, listRight - listLeft, listBottom - listY + 4, 4, THEME.surface());

        g.enableScissor(listLeft, listY, listRight, listBottom);

        boolean anyRowHovered = false;
        int rowLeft = x + 12;
        int rowRight = x + WINDOW_WIDTH - 12;
        if (!received) {
            g.text(font, Component.translatable("gui.soundstage.browse.loading"), rowLeft + 4, listY + 3, THEME.dim());
            maxScroll = 0;
        } else if (filtered.isEmpty()) {
            g.text(font, Component.translatable("gui.soundstage.browse.empty"), rowLeft + 4, listY + 3, THEME.dim());
            maxScroll = 0;
        } else {
            int totalContentHeight = filtered.size() * ROW_HEIGHT;
            int maxVisible = listBottom - listY;
            // maxScroll is computed here while drawing, so mouseScrolled clamps against the
            // previous frame's range. For example, 20 names give 260 - 152 = 108.
            maxScroll = Math.max(0, totalContentHeight - maxVisible);
            scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);

            int yOffset = listY - (int) scrollOffset;
            for (String name : filtered) {
                // Rows that do not overlap the list are skipped. They are still counted in yOffset
                // so later rows stay in place.
                if (yOffset + ROW_HEIGHT >= listY && yOffset <= listBottom) {
                    boolean rowHovered = mouseX >= rowLeft && mouseX < rowRight && mouseY >= yOffset && mouseY < yOffset + ROW_HEIGHT - 1 && mouseY >= listY && mouseY < listBottom;
                    if (rowHovered) {
                        UiDraw.roundRect(g, rowLeft, yOffset, rowRight - rowLeft, ROW_HEIGHT - 1, 3, THEME.surfaceHover());
                        anyRowHovered = true;
                        // The hovered row leaves 24 px free on the right for the plus icon, while
                        // other rows reserve only 8 px.
                        hoveredRowLine.draw(g, font, name, Component.literal(name), rowLeft + 4, yOffset + 2, rowRight - rowLeft - 24, THEME.text());
                        UiDraw.iconCentred(g, UiIcon.PLUS, rowRight - 9, yOffset + 6, 8, THEME.accent());
                    } else {
                        g.text(font, UiText.ellipsize(font, name, rowRight - rowLeft - 8), rowLeft + 4, yOffset + 2, THEME.text());
                    }
                }
                yOffset += ROW_HEIGHT;
            }
        }

        // Reset scrolling if no rows are hovered to prevent motion from carrying over
        if (!anyRowHovered) {
            // Keeps a scroll position from carrying over to the next row hovered.
            hoveredRowLine.reset();
        }

        g.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Only the list's vertical band is tested. Each notch moves one row.
        if (my < listTop() || my > listBottom()) {
            return super.mouseScrolled(mx, my, scrollX, scrollY);
        }
        scrollOffset = Mth.clamp(scrollOffset - scrollY * ROW_HEIGHT, 0, maxScroll);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        if (super.mouseClicked(click, doubleClick)) {
            return true;
        }
        double mx = click.x();
        double my = click.y();

        int listY = listTop();
        int listBottom = listBottom();
        int rowLeft = panelX() + 12;
        int rowRight = panelX() + WINDOW_WIDTH - 12;

        // Uses the same row geometry as drawing, including the one-pixel gap at the bottom of each
        // row that does not register. Rows are scanned in order until one contains the click.
        if (!filtered.isEmpty() && my >= listY && my < listBottom && mx >= rowLeft && mx < rowRight) {
            int yOffset = listY - (int) scrollOffset;
            for (String name : filtered) {
                if (my >= yOffset && my < yOffset + ROW_HEIGHT - 1) {
                    // Queues the name with the media: prefix and 0 as the last argument, then
                    // leaves without waiting for any reply.
                    ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, SpeakerControlC2SPacket.Action.QUEUE, "media:" + name, 0));
                    Minecraft.getInstance().setScreen(parentScreen);
                    return true;
                }
                yOffset += ROW_HEIGHT;
            }
        }

        return false;
    }
}
