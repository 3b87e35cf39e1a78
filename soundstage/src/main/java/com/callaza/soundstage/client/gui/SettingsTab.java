/*
 * Lays out three setting rows for the receiver: levelling and lock switches, and a button that
 * opens the live input screen for this receiver's position. Each switch flips the screen's flag
 * locally and sends the matching toggle control. renderBackground draws a card per row with a
 * title and up to two lines of hint, and the widgets added in init sit on those cards at the right
 * edge. The lock switch is disabled unless the receiver and local player exist and the receiver
 * lets that player toggle it; the same check picks the lock hint.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.client.audio.LiveInputClient;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiSwitch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The receiver's switches, and the button to the live input screen. */
final class SettingsTab extends ReceiverTab {
    /** One settings row: a title, a sentence under it, and the control at the right edge. */
    private static final int FIRST_ROW_Y = 32;
    /**
     * Card spacing; each card is drawn five pixels shorter than this, leaving a gap between rows.
     */
    private static final int ROW_HEIGHT = 46;
    /**
     * Hints wrap at this fixed width, whatever the panel width.
     */
    private static final int TEXT_WIDTH = 300;

    SettingsTab(AudioPlayerScreen screen) {
        super(screen);
    }

    private int rowTop(int row) {
        // Row n sits 32 + n*46 px under the panel top; for example, row 2 is at panelY()+124.
        return screen.panelY() + FIRST_ROW_Y + row * ROW_HEIGHT;
    }

    private int right() {
        return x + width - 12;
    }

    /** Whether the local player may toggle the lock; otherwise the switch is disabled. */
    private boolean mayToggleLock() {
        IAudioReceiver receiver = screen.receiverBlock();
        LocalPlayer player = Minecraft.getInstance().player;
        // Any missing piece returns false, which disables the lock switch and selects the "other"
        // hint.
        return receiver != null && player != null && receiver.mayToggleLock(player);
    }

    @Override
    void init(int x, int y, int width, int height) {
        super.init(x, y, width, height);
        int right = right();

        screen.addTabWidget(new UiSwitch(THEME, right - 24, rowTop(0) + 12,
                Component.translatable("gui.soundstage.receiver.levelling"),
                () -> screen.levelling, () -> {
                    // The flag is flipped locally before the toggle is sent, so the switch reads
                    // the new state straight away; the control carries an empty string and zero.
                    screen.levelling = !screen.levelling;
                    screen.sendControl(SpeakerControlC2SPacket.Action.TOGGLE_LEVELLING, "", 0);
                }));

        screen.addTabWidget(new UiSwitch(THEME, right - 24, rowTop(1) + 12,
                Component.translatable("gui.soundstage.receiver.lock"),
                () -> screen.locked, () -> {
                    screen.locked = !screen.locked;
                    screen.sendControl(SpeakerControlC2SPacket.Action.TOGGLE_LOCK, "", 0);
                }).enabled(this::mayToggleLock));

        shareLabel();
        // The button is as wide as the wider of its two labels, so its size stays fixed as
        // shareLabel switches with the sharing state.
        int openWidth = Math.max(
                UiButton.widthFor(Component.translatable("gui.soundstage.receiver.share_open"), true, 10, 8),
                UiButton.widthFor(Component.translatable("gui.soundstage.player.sharing"), true, 10, 8));
        // Label and selected state are suppliers, so both follow
        // LiveInputClient.isSharingTo(screen.pos) without a rebuild.
        screen.addTabWidget(new UiButton(THEME, right - openWidth, rowTop(2) + 10, openWidth, 17,
                UiButton.Look.PILL,
                () -> Minecraft.getInstance().setScreen(new LiveInputScreen(screen.pos, screen)))
                .icon(UiIcon.SHARE).iconSize(10).label(this::shareLabel)
                .selected(() -> LiveInputClient.isSharingTo(screen.pos)));
    }

    private Component shareLabel() {
        return Component.translatable(LiveInputClient.isSharingTo(screen.pos)
                ? "gui.soundstage.player.sharing" : "gui.soundstage.receiver.share_open");
    }

    @Override
    void renderBackground(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        IAudioReceiver receiver = screen.receiverBlock();
        LocalPlayer player = Minecraft.getInstance().player;
        // Compares the local player's UUID with the receiver's owner; it only chooses between the
        // owner and operator hints.
        boolean owner = receiver != null && player != null
                && player.getUUID().equals(receiver.getOwnerUUID());

        row(g, 0, "gui.soundstage.receiver.levelling", Component.translatable("gui.soundstage.receiver.levelling_hint"));
        // The no-permission hint wins first; a permitted owner gets the owner hint, and any other
        // permitted player gets the operator hint.
        row(g, 1, "gui.soundstage.receiver.lock", Component.translatable(
                !mayToggleLock() ? "gui.soundstage.receiver.lock_hint_other"
                        : owner ? "gui.soundstage.receiver.lock_hint_owner"
                        : "gui.soundstage.receiver.lock_hint_operator"));
        row(g, 2, "gui.soundstage.receiver.share", Component.translatable("gui.soundstage.receiver.share_hint"));
    }

    /** A flat card behind a settings row: title on the first line, the sentence under it. */
    private void row(UiGraphics g, int index, String titleKey, Component hint) {
        int top = rowTop(index);
        int left = x + 12;
        // The card spans the tab width less eight pixels on each side, with the title 7 px and the
        // hint 19 px below its top.
        UiDraw.roundRect(g, x + 8, top, width - 16, ROW_HEIGHT - 5, 5, THEME.surface());
        g.text(font(), Component.translatable(titleKey), left + 2, top + 7, THEME.text());
        paragraph(g, hint, left + 2, top + 19, TEXT_WIDTH, 2, THEME.muted());
    }
}
