/*
 * Lists the speakers linked to the receiver at screen.pos, each with its block name, coordinates,
 * distance from the player and channel. Clicking a channel box cycles that speaker's channel.
 * refresh() rebuilds the list from the client level on init and every 20 ticks. Positions that
 * fail the load check, or no longer hold a speaker block entity, are only counted, and the count
 * is shown as one trailing line. renderBackground computes and clamps the scroll. rowAt and
 * mouseClicked repeat the same row geometry to map clicks back to entries.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.network.SpeakerRoutingC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * The channel-split table: every speaker the receiver is linked to, its channel, and where each one is.
 */
final class SpeakersTab extends ReceiverTab {

    private static final int HEADING_Y = 32;
    private static final int LIST_TOP = 44;
    private static final int ROW_HEIGHT = 27;
    private static final int CHANNEL_WIDTH = 78;
    private static final int CHANNEL_HEIGHT = 14;

    /**
     * mode is mutable so a click can show the new channel before the next refresh reads it back.
     */
    private static final class Entry {
        final class_2338 pos;
        final class_2561 name;
        ChannelMode mode;

        Entry(class_2338 pos, class_2561 name, ChannelMode mode) {
            this.pos = pos;
            this.name = name;
            this.mode = mode;
        }
    }

    private final List<Entry> speakers = new ArrayList<>();
    private int unloaded;
    private double scroll;
    private int maxScroll;
    private int refreshTicks;

    SpeakersTab(AudioPlayerScreen screen) {
        super(screen);
    }

    private int right() {
        return x + this.width - 12;
    }

    /**
     * The list top is anchored to the screen's panel, but the bottom to this tab's own bounds.
     */
    private int listTop() {
        return screen.panelY() + LIST_TOP;
    }

    private int listBottom() {
        return y + this.height - 6;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        // Refreshing here means the first frame already has entries instead of waiting 20 ticks.
        refresh();
    }

    @Override
    void tick() {
        // Re-read the linked speakers once a second.

        if (++refreshTicks % 20 == 0) {
            refresh();
        }
    }

    private void refresh() {
        class_638 level = class_310.method_1551().field_1687;
        // With no level, or no receiver at screen.pos, the table empties and only the empty
        // message is drawn.
        if (level == null || !(level.method_8321(screen.pos) instanceof ReceiverBlockEntity receiver)) {
            speakers.clear();
            unloaded = 0;
            return;
        }

        // Entries keep the receiver's order. The old list is replaced only after the loop
        // finishes.
        List<Entry> fresh = new ArrayList<>();
        unloaded = 0;
        for (class_2338 pos : receiver.getSpeakers()) {
            // A position is listed only when the load check passes and it holds a speaker block
            // entity. Anything else is counted in unloaded.
            if (level.method_8477(pos) && level.method_8321(pos) instanceof SpeakerBlockEntity speaker) {
                fresh.add(new Entry(pos, level.method_8320(pos).method_26204().method_9518(), speaker.getChannelMode()));
            } else {
                unloaded++;
            }
        }
        speakers.clear();
        speakers.addAll(fresh);
    }

    private ChannelMode[] validModes(class_2338 pos) {
        class_638 level = class_310.method_1551().field_1687;
        if (level != null && level.method_8320(pos).method_26204() instanceof AbstractSpeakerBlock block) {
            // The block decides which channels it accepts.
            return block.getValidModes();
        }
        // Fallback when the block is not (or no longer) a speaker.
        return new ChannelMode[]{ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT};
    }

    /**
     * The key comes from the lowercased enum name, so LEFT becomes "gui.soundstage.channel.left".
     */
    private static class_2561 modeLabel(ChannelMode mode) {
        return class_2561.method_43471("gui.soundstage.channel." + mode.name().toLowerCase(Locale.ROOT));
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        class_327 font = font();
        int left = x + 12;
        int right = right();

        // Sized clear of the hint so the hint cannot start inside the heading.

        class_2561 hint = class_2561.method_43471("gui.soundstage.receiver.channel_hint");
        // The heading's right edge stops 8 px before the right-aligned hint.
        heading(g, class_2561.method_43469("gui.soundstage.receiver.linked_speakers", speakers.size()),
                left, top + HEADING_Y, right - font.method_27525(hint) - 8);
        g.text(font, hint, right - font.method_27525(hint), top + HEADING_Y, THEME.dim());

        int listTop = listTop();
        int listBottom = listBottom();

        // The out-of-range message takes one extra row when any speakers are unloaded.
        int rows = speakers.size() + (unloaded > 0 ? 1 : 0);
        // For example, 5 rows of 27 px give 135. With a 100 px list that leaves maxScroll at 35,
        // and a list shorter than its area gives 0.
        maxScroll = Math.max(0, rows * ROW_HEIGHT - (listBottom - listTop));
        // The scroll is clamped on each frame because a refresh can shrink the list below the
        // current offset.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        g.enableScissor(x + 8, listTop, x + width - 8, listBottom);
        if (rows == 0) {
            g.text(font, class_2561.method_43471("gui.soundstage.routing.empty"),
                    left, listTop + 4, THEME.dim());
        }
        class_746 player = class_310.method_1551().field_1724;
        for (int i = 0; i < speakers.size(); i++) {
            Entry entry = speakers.get(i);
            // A row's y is based on the unclipped list. Rows scrolled out of view are still drawn,
            // but the scissor hides them.
            int rowTop = listTop - (int) scroll + i * ROW_HEIGHT;

            // The background is ROW_HEIGHT-3 (24) px tall, which leaves a 3 px gap between rows.
            UiDraw.roundRect(g, x + 10, rowTop, this.width - 20, ROW_HEIGHT - 3, 4, THEME.surface());

            UiDraw.icon(g, UiIcon.SPEAKER, left + 2, rowTop + 5, 14, THEME.muted());
            g.text(font, UiText.ellipsize(font, entry.name.getString(),
                    right - CHANNEL_WIDTH - 12 - (left + 22)), left + 22, rowTop + 4, THEME.text());

            // The distance is to the block's centre (+0.5 on each axis), square-rooted and
            // rounded. It is -1 when there is no player, and exactly 1 selects the singular key.
            int distance = player == null ? -1
                    : (int) Math.round(Math.sqrt(player.method_5649(
                    entry.pos.method_10263() + 0.5D, entry.pos.method_10264() + 0.5D, entry.pos.method_10260() + 0.5D)));
            g.text(font, class_2561.method_43469(distance == 1
                            ? "gui.soundstage.receiver.speaker_where_one"
                            : "gui.soundstage.receiver.speaker_where",
                    entry.pos.method_10263(), entry.pos.method_10264(), entry.pos.method_10260(), distance),
                    left + 22, rowTop + 14, THEME.dim());

            int channelX = right - CHANNEL_WIDTH;
            int channelTop = rowTop + 5;
            // The hover test also requires the mouse to be inside the list. A box scrolled under
            // the clip edge therefore does not light up.
            boolean hot = inside(mouseX, mouseY, channelX, channelTop, CHANNEL_WIDTH, CHANNEL_HEIGHT)
                    && mouseY >= listTop && mouseY < listBottom;
            UiDraw.roundRect(g, channelX, channelTop, CHANNEL_WIDTH, CHANNEL_HEIGHT, 3.5, hot ? THEME.surfaceRaised() : THEME.panel());
            class_2561 label = modeLabel(entry.mode);
            g.text(font, label, channelX + (CHANNEL_WIDTH - font.method_27525(label)) / 2, channelTop + 3, THEME.text());
            UiDraw.iconCentred(g, UiIcon.CHEVRON_RIGHT, channelX + CHANNEL_WIDTH - 7, channelTop + 7.0, 7.0,
                    hot ? THEME.text() : THEME.dim());
        }
        // The unloaded line sits in the row after the last entry.
        if (unloaded > 0) {
            int rowTop = listTop - (int) scroll + speakers.size() * ROW_HEIGHT;
            g.text(font, class_2561.method_43469("gui.soundstage.receiver.speakers_out_of_range", unloaded),
                    left, rowTop + 8, THEME.dim());
        }
        g.disableScissor();
    }

    /**
     * For example, a click 60 px below listTop with scroll at 10 gives (60+10)/27 = row 2. The
     * out-of-range line maps to speakers.size() and returns -1.
     */
    private int rowAt(double mouseX, double mouseY) {
        int listTop = listTop();
        if (mouseY < listTop || mouseY >= listBottom() || mouseX < x + 10 || mouseX >= x + width - 10) {
            return -1;
        }
        int row = (int) ((mouseY - listTop + scroll) / ROW_HEIGHT);
        return row >= 0 && row < speakers.size() ? row : -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            return false;
        }
        Entry entry = speakers.get(row);

        // A click inside a row but outside its channel box is consumed without any change.
        int channelTop = listTop() - (int) scroll + row * ROW_HEIGHT + 5;
        if (!inside(mouseX, mouseY, right() - CHANNEL_WIDTH, channelTop, CHANNEL_WIDTH, CHANNEL_HEIGHT)) {
            return true;
        }

        // Cycles through only the channels this block accepts; a right click goes backwards.

        ChannelMode[] modes = validModes(entry.pos);
        // If the current mode is not in the valid set, indexOf gives -1. A left click then goes to
        // modes[0], and a right click to modes[length-2].
        int at = Arrays.asList(modes).indexOf(entry.mode);
        int step = button == 1 ? -1 : 1;
        // With MONO, LEFT and RIGHT at MONO (index 0), a left click gives LEFT and a right click
        // gives floorMod(-1,3)=2, which is RIGHT.
        entry.mode = modes[Math.floorMod(at + step, modes.length)];
        ClientNetwork.sendToServer(new SpeakerRoutingC2SPacket(screen.pos, entry.pos, entry.mode.name()));
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));

        // Resetting the counter delays the next reread by a full 20 ticks after a change.
        refreshTicks = 0;
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        // One unit of scrollY moves the list by one row height (27 px). Positive values scroll
        // toward the top.
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * ROW_HEIGHT));
        return true;
    }
}
