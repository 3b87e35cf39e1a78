/*
 * Lists the speakers linked to the receiver at screen.pos and lets the user change each speaker's
 * channel mode. refresh() rebuilds a snapshot of Entry rows from the client level and counts
 * linked positions that are unloaded or no longer speakers. It runs on init and every 20 ticks.
 * renderBackground() draws the list and also recomputes maxScroll and clamps scroll, which
 * mouseScrolled depends on. mouseClicked maps the pointer to a row through rowAt, cycles that
 * entry's mode locally, and sends a routing packet.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;

/**
 * Receiver tab listing the linked speakers, with a channel field per row that cycles the
 * speaker's channel mode.
 */
final class SpeakersTab extends ReceiverTab {

    /**
     * Offsets from the panel top (screen.panelY()), not from the tab's own y.
     */
    private static final int HEADING_Y = 32;
    private static final int LIST_TOP = 44;
    /**
     * Each row is drawn 24 px tall, leaving a 3 px gap before the next row.
     */
    private static final int ROW_HEIGHT = 27;

    private static final int CHANNEL_WIDTH = 78;
    private static final int CHANNEL_HEIGHT = 14;

    /**
     * Snapshot rows. Each entry's mode is mutable, so a click can show the new mode before the
     * next refresh reads the block entity again.
     */
    private final List<Entry> speakers = new ArrayList<>();
    /**
     * When non-zero, one extra text row follows the speakers and counts toward scrolling.
     */
    private int unloaded;
    /**
     * Pixel offset into the list, kept within 0..maxScroll.
     */
    private double scroll;
    /**
     * Recomputed on every render from the row count and list height.
     */
    private int maxScroll;
    private int refreshTicks;

    SpeakersTab(AudioPlayerScreen screen) {
        super(screen);
    }

    /**
     * Right edge of content, 12 px inside the tab; the channel field and hint align to it.
     */
    private int right() {
        return x + width - 12;
    }

    private int listTop() {
        return screen.panelY() + LIST_TOP;
    }

    /**
     * The list bottom comes from the tab bounds, while the list top comes from the panel top.
     */
    private int listBottom() {
        return y + height - 6;
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        // Fills the list immediately so the first frame has rows to draw.
        refresh();
    }

    @Override
    void tick() {
        // Refresh once every 20 ticks.
        if (++refreshTicks % 20 == 0) {
            // The counter increments before the test, so the first timed refresh comes on the 20th
            // tick; mouseClicked resets the counter to 0, deferring it by another 20 ticks.
            refresh();
        }
    }

    private void refresh() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, or when the block entity is not a receiver, the list empties and the
        // unloaded count is cleared.
        if (level == null || !(level.getBlockEntity(screen.pos) instanceof ReceiverBlockEntity receiverBe)) {
            speakers.clear();
            unloaded = 0;
            return;
        }
        List<Entry> fresh = new ArrayList<>();
        unloaded = 0;
        for (BlockPos p : receiverBe.getSpeakers()) {
            // A speaker is listed only if its chunk is loaded and it still holds a speaker block
            // entity; its name comes from the block, its mode from the block entity.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof SpeakerBlockEntity sbe) {
                Block block = level.getBlockState(p).getBlock();
                fresh.add(new Entry(p, block.getName(), sbe.getChannelMode()));
            } else {
                // Linked but not loaded, or no longer a speaker.
                unloaded++;
            }
        }
        // Built in a separate list, then copied in.
        speakers.clear();
        speakers.addAll(fresh);
    }

    /**
     * Uses the speaker block's own mode list. It falls back to MONO, LEFT and RIGHT when there is
     * no level or the block is not a speaker.
     */
    private ChannelMode[] validModes(BlockPos speakerPos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getBlockState(speakerPos).getBlock() instanceof AbstractSpeakerBlock sb) {
            return sb.getValidModes();
        }
        return new ChannelMode[]{ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT};
    }

    /**
     * Lower-cases the enum name under Locale.ROOT, e.g. LEFT becomes the key
     * "gui.soundstage.channel.left".
     */
    private static Component modeLabel(ChannelMode mode) {
        return Component.translatable("gui.soundstage.channel."
                + mode.name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = screen.panelY();
        Font font = font();

        // Heading on the left, hint right-aligned.
        int left = x + 12;
        int right = right();
        Component hint = Component.translatable("gui.soundstage.receiver.channel_hint");
        Component heading = Component.translatable("gui.soundstage.receiver.linked_speakers", speakers.size());
        // The heading is limited to end 8 px before the right-aligned hint so they do not overlap.
        heading(g, heading, left, top + HEADING_Y, right - font.width(hint) - 8);
        g.text(font, hint, right - font.width(hint), top + HEADING_Y, THEME.dim());

        // Scrollable list, clipped to the area below the heading.
        int listTop = listTop();
        int listBottom = listBottom();
        int rows = speakers.size() + (unloaded > 0 ? 1 : 0);
        // Example: 3 speakers plus an unloaded line make 4 rows, 108 px; with an 80 px list area,
        // maxScroll is 28.
        maxScroll = Math.max(0, rows * ROW_HEIGHT - (listBottom - listTop));
        // The list can shrink between refreshes, so scroll is clamped again here.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Clips drawing to the list band so rows scrolled past the heading or bottom are hidden.
        g.enableScissor(x + 8, listTop, x + width - 8, listBottom);
        if (rows == 0) {
            g.text(font, Component.translatable("gui.soundstage.routing.empty"), left, listTop + 4, THEME.dim());
        }

        LocalPlayer player = Minecraft.getInstance().player;
        for (int i = 0; i < speakers.size(); i++) {
            Entry entry = speakers.get(i);
            // Rows move up by the scroll offset; row i starts i * 27 px below the list top.
            int rowTop = listTop - (int) scroll + i * ROW_HEIGHT;
            UiDraw.roundRect(g, x + 10, rowTop, width - 20, ROW_HEIGHT - 3, 4, THEME.surface());

            UiDraw.icon(g, UiIcon.SPEAKER, left + 2, rowTop + 5, 14, THEME.muted());
            // The name gets the width from its start (left + 22) to 12 px before the channel
            // field.
            g.text(font, UiText.ellipsize(font, entry.name.getString(), right - CHANNEL_WIDTH - 12 - (left + 22)),
                    left + 22, rowTop + 4, THEME.text());
            // Position and distance together.
            int distance = player == null ? -1
                    : (int) Math.round(Math.sqrt(player.distanceToSqr(
                            entry.pos.getX() + 0.5, entry.pos.getY() + 0.5, entry.pos.getZ() + 0.5)));
            // Distance is -1 when there is no player. It is the rounded distance to the block
            // centre, and the singular key is used only when it rounds to exactly 1.
            g.text(font, Component.translatable(distance == 1
                            ? "gui.soundstage.receiver.speaker_where_one"
                            : "gui.soundstage.receiver.speaker_where",
                            entry.pos.getX(), entry.pos.getY(), entry.pos.getZ(), distance),
                    left + 22, rowTop + 14, THEME.dim());

            int channelX = right - CHANNEL_WIDTH;
            int channelTop = rowTop + 5;
            // Hover also requires the pointer inside the list band, so a field clipped outside it
            // does not highlight.
            boolean hot = inside(mouseX, mouseY, channelX, channelTop, CHANNEL_WIDTH, CHANNEL_HEIGHT)
                    && mouseY >= listTop && mouseY < listBottom;
            // Channel field: raised while hovered, mode label centred, chevron on the right.
            UiDraw.roundRect(g, channelX, channelTop, CHANNEL_WIDTH, CHANNEL_HEIGHT, 3.5f,
                    hot ? THEME.surfaceRaised() : THEME.panel());
            Component label = modeLabel(entry.mode);
            // Centres the mode label in the 78 px field.
            g.text(font, label, channelX + (CHANNEL_WIDTH - font.width(label)) / 2, channelTop + 3, THEME.text());
            UiDraw.iconCentred(g, UiIcon.CHEVRON_RIGHT, channelX + CHANNEL_WIDTH - 7, channelTop + 7, 7,
                    hot ? THEME.text() : THEME.dim());
        }

        if (unloaded > 0) {
            // The unloaded-count line takes the slot right after the last speaker row.
            int rowTop = listTop - (int) scroll + speakers.size() * ROW_HEIGHT;
            g.text(font, Component.translatable("gui.soundstage.receiver.speakers_out_of_range", unloaded),
                    left, rowTop + 8, THEME.dim());
        }
        g.disableScissor();
    }

    private int rowAt(double mouseX, double mouseY) {
        int listTop = listTop();
        // Returns -1 outside the list band or outside the row's horizontal bounds.
        if (mouseY < listTop || mouseY >= listBottom() || mouseX < x + 10 || mouseX >= x + width - 10) {
            return -1;
        }
        // Example: mouseY 60 px below the list top with scroll 10 gives (60 + 10) / 27 = 2. The
        // unloaded line maps to speakers.size() and is rejected below.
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
        int channelTop = listTop() - (int) scroll + row * ROW_HEIGHT + 5;
        if (!inside(mouseX, mouseY, right() - CHANNEL_WIDTH, channelTop, CHANNEL_WIDTH, CHANNEL_HEIGHT)) {
            // A click elsewhere on a speaker row is consumed without any change.
            return true;
        }

        // Cycles through the modes this speaker's type allows; right-click steps backwards.
        ChannelMode[] modes = validModes(entry.pos);
        // If the current mode is not in the list, at is -1: a left click picks modes[0] and a
        // right click wraps to the second-to-last mode.
        int at = Arrays.asList(modes).indexOf(entry.mode);
        int step = button == 1 ? -1 : 1;
        // floorMod wraps both ways: with 3 modes, a right click at index 0 gives floorMod(-1, 3) =
        // 2.
        entry.mode = modes[Math.floorMod(at + step, modes.length)];
        // Sends the receiver position, the speaker position and the enum name of the new mode.
        ClientNetwork.sendToServer(new SpeakerRoutingC2SPacket(screen.pos, entry.pos, entry.mode.name()));
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // Delays the next refresh so it does not immediately overwrite the locally set mode with
        // the block entity's value.
        refreshTicks = 0;
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        // Wheel input only scrolls while the pointer is vertically within the list.
        if (mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        // Each unit of scrollY moves one row height (27 px); positive values scroll toward the
        // top, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * ROW_HEIGHT));
        return true;
    }

    /**
     * One listed speaker: position and name are fixed per refresh, while the mode can change on
     * click.
     */
    private static final class Entry {
        final BlockPos pos;
        final Component name;
        ChannelMode mode;

        Entry(BlockPos pos, Component name, ChannelMode mode) {
            this.pos = pos;
            this.name = name;
            this.mode = mode;
        }
    }
}
