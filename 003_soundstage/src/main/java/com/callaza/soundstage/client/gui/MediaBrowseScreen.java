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

import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Lists media names the server reports for one position, filters them by the search text, and
 * queues the clicked name there before returning to the parent screen.
 */
public class MediaBrowseScreen extends UiScreen {

    static final Theme THEME = ScreenTheme.THEME;

    private static final int WINDOW_WIDTH = 320;
    private static final int WINDOW_HEIGHT = 220;
    private static final int SEARCH_Y = 32;
    private static final int LIST_TOP = 58;
    private static final int ROW_HEIGHT = 13;
    private static final int COUNT_WIDTH = 84;

    private final class_2338 pos;
    private final class_437 parentScreen;

    private class_342 searchField;

    // Server-provided listing and the search-filtered subset.
    private List<String> allNames = List.of();
    private List<String> filtered = List.of();
    private boolean truncated = false;
    private boolean received = false;

    private double scrollOffset = 0;
    private int maxScroll = 0;

    private final ScrollingText hoveredRowLine = new ScrollingText();

    public MediaBrowseScreen(class_2338 pos, class_437 parentScreen) {
        super(
                class_2561.method_43471("gui.soundstage.browse.title"),
                UiIcon.FOLDER,
                THEME, null,
                WINDOW_WIDTH, WINDOW_HEIGHT);
        this.pos = pos;
        this.parentScreen = parentScreen;
    }

    private int listTop() {
        return panelY() + LIST_TOP;
    }

    private int listBottom() {
        return panelY() + WINDOW_HEIGHT - 10;
    }

    protected void build() {
        searchField = field(
                left(), panelY() + SEARCH_Y, 206,
                class_2561.method_43471("gui.soundstage.browse.search"));
        // The query is capped at 200 characters.
        searchField.method_1880(200);
        searchField.method_47404(class_2561.method_43471("gui.soundstage.browse.search_hint"));
        // Every edit refilters and scrolls back to the top.
        searchField.method_1863(query -> {
            filtered = MediaListing.filter(allNames, query);
            scrollOffset = 0;
        });
        method_37063(searchField);
        method_48265(searchField);

        // Sent once per build. Until a matching reply arrives, the list shows the loading text.
        ClientNetwork.sendToServer(new MediaBrowseRequestC2SPacket(pos));
    }

    public void updateResults(MediaBrowseReplyS2CPacket payload) {
        // A reply for a different position is dropped, so it cannot fill this list.
        if (!payload.pos.equals(pos)) {
            return;
        }
        received = true;
        allNames = payload.names;
        truncated = payload.truncated;
        // searchField is still null if the reply lands before build. An empty query is used then.
        filtered = MediaListing.filter(allNames, searchField != null ? searchField.method_1882() : "");
        scrollOffset = 0;
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parentScreen);
    }

    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();

        // Search box and the right-aligned result count.
        fieldBox(g, THEME, searchField);
        if (received) {
            net.minecraft.class_2561 count = truncated
                    ? class_2561.method_43469("gui.soundstage.browse.truncated", 2000)
                    : class_2561.method_43469("gui.soundstage.browse.count", filtered.size());
            g.text(field_22793, count, right() - field_22793.method_27525(count),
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
            g.text(field_22793, class_2561.method_43471("gui.soundstage.browse.loading"), rowLeft + 4, listY + 3, THEME.dim());
            maxScroll = 0;
        } else if (filtered.isEmpty()) {
            g.text(field_22793, class_2561.method_43471("gui.soundstage.browse.empty"), rowLeft + 4, listY + 3, THEME.dim());
            maxScroll = 0;
        } else {
            int totalContentHeight = filtered.size() * ROW_HEIGHT;
            int maxVisible = listBottom - listY;
            // Recomputed every frame: the list is 220 - 10 - 58 = 152 px high, so 20 rows (260 px)
            // give maxScroll 108. Wheel scrolling between frames clamps against the previous
            // frame's value.
            maxScroll = Math.max(0, totalContentHeight - maxVisible);
            scrollOffset = class_3532.method_15350(scrollOffset, 0, maxScroll);

            int yOffset = listY - (int) scrollOffset;
            for (String name : filtered) {
                // Rows entirely outside the list are skipped; partly visible ones are drawn and
                // clipped.
                if (yOffset + ROW_HEIGHT >= listY && yOffset <= listBottom) {
                    boolean rowHovered = mouseX >= rowLeft && mouseX < rowRight && mouseY >= yOffset && mouseY < yOffset + ROW_HEIGHT - 1 && mouseY >= listY && mouseY < listBottom;
                    if (rowHovered) {
                        UiDraw.roundRect(g, rowLeft, yOffset, rowRight - rowLeft, ROW_HEIGHT - 1, 3, THEME.surfaceHover());
                        anyRowHovered = true;
                        // 24 px narrower than the row so the text stays clear of the plus icon.
                        hoveredRowLine.draw(g, field_22793, name, class_2561.method_43470(name), rowLeft + 4, yOffset + 2, rowRight - rowLeft - 24, THEME.text());
                        UiDraw.iconCentred(g, UiIcon.PLUS, rowRight - 9, yOffset + 6, 8, THEME.accent());
                    } else {
                        g.text(field_22793, UiText.ellipsize(field_22793, name, rowRight - rowLeft - 8), rowLeft + 4, yOffset + 2, THEME.text());
                    }
                }
                yOffset += ROW_HEIGHT;
            }
        }

        // Reset scrolling if no rows are hovered to prevent motion from carrying over
        if (!anyRowHovered) {
            hoveredRowLine.reset();
        }

        g.disableScissor();
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        if (my < listTop() || my > listBottom()) {
            return super.method_25401(mx, my, scrollX, scrollY);
        }
        scrollOffset = class_3532.method_15350(scrollOffset - scrollY * ROW_HEIGHT, 0, maxScroll);
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        if (super.method_25402(click, doubleClick)) {
            return true;
        }
        double mx = click.comp_4798();
        double my = click.comp_4799();

        int listY = listTop();
        int listBottom = listBottom();
        int rowLeft = panelX() + 12;
        int rowRight = panelX() + WINDOW_WIDTH - 12;

        // Bounds are checked first, so the walk below never matches a row scrolled outside the
        // list.
        if (!filtered.isEmpty() && my >= listY && my < listBottom && mx >= rowLeft && mx < rowRight) {
            int yOffset = listY - (int) scrollOffset;
            for (String name : filtered) {
                // The last pixel of each row is a gap. A click there matches no row and returns
                // false.
                if (my >= yOffset && my < yOffset + ROW_HEIGHT - 1) {
                    // Queues "media:" plus the name. The screen then returns to its parent, so
                    // each click queues exactly one item.
                    ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, SpeakerControlC2SPacket.Action.QUEUE, "media:" + name, 0));
                    class_310.method_1551().method_1507(parentScreen);
                    return true;
                }
                yOffset += ROW_HEIGHT;
            }
        }

        return false;
    }
}
