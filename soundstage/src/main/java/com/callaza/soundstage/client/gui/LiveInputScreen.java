/*
 * Shows the capture devices for live sharing, lets the player pick one, starts or stops sharing to
 * one receiver position, and draws a live level meter with a one-line status. loadDevices rebuilds
 * two lists: present, which the capture backend reports, and devices, which are the rows. Rows are
 * the system default as null, then every present device, then the chosen device if it has gone
 * missing. tick reloads the list every 20 ticks. On Linux it also polls an asynchronous output
 * creation and counts down while waiting for the new monitor device to be listed. Drawing and
 * button labels read LiveInputClient state on every frame, so the screen keeps no copy of the
 * sharing state.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.client.audio.LinuxShareOutput;
import com.callaza.soundstage.client.audio.LiveInputCapture;
import com.callaza.soundstage.client.audio.LiveInputClient;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.ScrollingText;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;

/** Capture settings. Share runs independently of this screen; leaving does not stop it. */
public class LiveInputScreen extends UiScreen {

    static final Theme THEME = ScreenTheme.THEME;

    private static final int WINDOW_WIDTH = 300;
    private static final int WINDOW_HEIGHT = 232;
    /**
     * LIST_TOP and LIST_BOTTOM are offsets from panelY. The 66 px between them at 13 px per row
     * show five whole rows.
     */
    private static final int LIST_TOP = 44;
    private static final int LIST_BOTTOM = 110;
    private static final int ROW_HEIGHT = 13;
    /**
     * Levels at or below this map to an empty meter. -60 dB corresponds to a linear level of
     * 0.001.
     */
    private static final float METER_FLOOR_DB = -60f;
    /**
     * A finished output status stays on the status line this long after its last update.
     */
    private static final long OUTPUT_STATUS_MILLIS = 8_000;

    private final BlockPos receiverPos;
    private final Screen parent;
    /**
     * Row model indexed by row position, so mouseClicked maps a row index straight to an entry.
     * Index 0 is always null, the system default.
     */
    private final List<String> devices = new ArrayList<>();
    // What the mixer reports right now; the rows show this plus any selection that is
    // waiting for its device to appear.
    private final List<String> present = new ArrayList<>();
    /**
     * Counts every call to tick. The device list reloads on each multiple of 20.
     */
    private int refreshTicks;

    private final ScrollingText statusLine = new ScrollingText();
    private final ScrollingText hoveredDeviceLine = new ScrollingText();

    /**
     * Pixel offset of the list, kept within 0..maxScroll. maxScroll is recomputed by every
     * loadDevices.
     */
    private double scrollOffset;
    private int maxScroll;

    private UiButton shareButton;
    private UiButton outputButton;
    // Set while the output is being created; polled each tick.
    private CompletableFuture<LinuxShareOutput.Result> outputPending;
    // >0 while waiting for the new device to show up in the mixer.
    private int awaitingMonitorTicks;
    private net.minecraft.network.chat.Component outputStatus;
    private int outputStatusColour;
    private long outputStatusMillis;
    /**
     * Time of the last frame whose meter read above -50 dB. It drives the no-sound status after
     * 1500 ms.
     */
    private long lastSoundMillis;

    /**
     * receiverPos is both the target of a start request and the position tested by isSharingTo.
     * parent is restored by onClose.
     */
    public LiveInputScreen(BlockPos receiverPos, Screen parent) {
        super(Component.translatable("gui.soundstage.share.title"), UiIcon.SHARE,
                THEME, null, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.receiverPos = receiverPos;
        this.parent = parent;
    }

    /**
     * Buttons sit on one row 26 px above the window bottom (panelY + 206). Refresh and the
     * Linux-only output button go left to right from left(), and the share button is
     * right-aligned.
     */
    protected void build() {
        int y = panelY();
        boolean linux = LinuxShareOutput.applies();
        int buttonY = y + WINDOW_HEIGHT - 26;
        int left = left();

        net.minecraft.network.chat.Component refresh = Component.translatable("gui.soundstage.share.refresh");
        int refreshWidth = UiButton.widthFor(refresh, false, 0, 8);
        // Refresh rescans the devices and also calls LiveInputClient.retry.
        addRenderableWidget(new UiButton(THEME, left, buttonY, refreshWidth, 17, UiButton.Look.PILL, () -> {
            loadDevices();
            LiveInputClient.retry();
        }).label(refresh));
        left += refreshWidth + 4;

        if (linux) {
            int outputWidth = UiButton.widthFor(Component.translatable("gui.soundstage.share.output_create"),
                    false, 0, 8);
            // Starts asynchronous creation. The enabled check blocks a second press while one is
            // pending, while awaiting the monitor, or once the monitor is already listed.
            outputButton = new UiButton(THEME, left, buttonY, outputWidth, 17, UiButton.Look.PILL, () -> {
                outputPending = LinuxShareOutput.create();
                showOutputStatus(Component.translatable("gui.soundstage.share.output_creating"), THEME.muted());
            }).label(this::outputLabel).enabled(() -> outputPending == null
                    && awaitingMonitorTicks == 0
                    && !outputListed());
            addRenderableWidget(outputButton);
        }

        // Fixed to the wider label so the button does not resize when it toggles to Stop.
        int shareWidth = Math.max(
                UiButton.widthFor(Component.translatable("gui.soundstage.share.start"), true, 10, 8),
                UiButton.widthFor(Component.translatable("gui.soundstage.share.stop"), true, 10, 8));
        // If sharing here, this stops. Otherwise it requests a start unless one is already
        // starting. Sharing to another receiver is not sharing here, so pressing then requests a
        // start at this receiver. It is enabled only when not starting, and either sharing here or
        // the chosen device is available.
        shareButton = new UiButton(THEME, right() - shareWidth, buttonY, shareWidth, 17, UiButton.Look.PRIMARY, () -> {
            if (LiveInputClient.isSharingTo(receiverPos)) {
                LiveInputClient.requestStop();
            } else if (LiveInputClient.state() != LiveInputClient.State.STARTING) {
                LiveInputClient.requestStart(receiverPos);
            }
        }).icon(UiIcon.SHARE).iconSize(10).label(this::shareLabel).enabled(()
                -> LiveInputClient.state() != LiveInputClient.State.STARTING
                        && (LiveInputClient.isSharingTo(receiverPos) || available(LiveInputClient.device())));
        addRenderableWidget(shareButton);

        // The list must be loaded before indexOf, and maxScroll must be set before clamping.
        loadDevices();
        int selected = devices.indexOf(LiveInputClient.device());
        if (selected >= 0) {
            int visible = (LIST_BOTTOM - LIST_TOP) / ROW_HEIGHT;
            // Scrolls so the selected row is the last visible one. For example, with 9 rows and
            // selection 7: (7 - 5 + 1) * 13 = 39, which is within maxScroll 9 * 13 - 66 = 51.
            scrollOffset = Math.min(maxScroll, Math.max(0, (selected - visible + 1) * ROW_HEIGHT));
        }
        // Seeded so the no-sound status does not appear the moment the screen opens.
        lastSoundMillis = System.currentTimeMillis();
    }

    private void loadDevices() {
        present.clear();
        try {
            // If the backend throws, present stays empty and only the default row, plus any
            // missing chosen device, is listed.
            present.addAll(LiveInputCapture.devices());
        } catch (RuntimeException ignored) {
            // No input backend: the list just shows the default entry.
        }

        // null is the system default; the chosen device is listed even when disconnected
        // so it can be deliberately replaced rather than silently falling back.
        devices.clear();
        devices.add(null);
        devices.addAll(present);
        String chosen = LiveInputClient.device();
        if (chosen != null && !present.contains(chosen)) {
            devices.add(chosen);
        }
        // For example, 8 rows give 8 * 13 - 66 = 38. The clamp keeps the view valid when the list
        // shrinks.
        maxScroll = Math.max(0, devices.size() * ROW_HEIGHT - (LIST_BOTTOM - LIST_TOP));
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Only live meter a device that is actually there to meter.
        LiveInputClient.setPreviewing(available(chosen));
    }

    /**
     * The default (null) always counts as available. A named device counts only while the backend
     * lists it.
     */
    private boolean available(String device) {
        return device == null || present.contains(device);
    }

    /**
     * Checked in the same order as the share button's action, so the label names what a press
     * would do.
     */
    private net.minecraft.network.chat.Component shareLabel() {
        if (LiveInputClient.isSharingTo(receiverPos)) {
            return Component.translatable("gui.soundstage.share.stop");
        }
        if (LiveInputClient.state() == LiveInputClient.State.STARTING) {
            return Component.translatable("gui.soundstage.share.waiting");
        }
        return Component.translatable("gui.soundstage.share.start");
    }

    private boolean outputListed() {
        return present.contains(LinuxShareOutput.monitorName());
    }

    private net.minecraft.network.chat.Component outputLabel() {
        // Shown while creation is pending or the countdown runs, the same conditions that disable
        // the button.
        if (outputPending != null || awaitingMonitorTicks > 0) {
            return Component.translatable("gui.soundstage.share.output_working");
        }
        return Component.translatable(outputListed()
                ? "gui.soundstage.share.output_listed"
                : "gui.soundstage.share.output_create");
    }

    /**
     * Timestamps the message. drawContent shows it while work is pending, or for
     * OUTPUT_STATUS_MILLIS after this call.
     */
    private void showOutputStatus(net.minecraft.network.chat.Component text, int colour) {
        outputStatus = text;
        outputStatusColour = colour;
        outputStatusMillis = System.currentTimeMillis();
    }

    @Override
    public void tick() {
        super.tick();
        // Catches devices appearing or disappearing while the screen is open. Paused
        // while an output is being created or awaited.
        if (++refreshTicks % 20 == 0 && outputPending == null && awaitingMonitorTicks == 0) {
            loadDevices();
        }

        // On failure, put the manual command on the clipboard; otherwise wait for the
        // output to be listed.
        if (outputPending != null && outputPending.isDone()) {
            // Read only after isDone. Clearing outputPending at once stops the next tick from
            // handling the same result, and it re-enables the periodic refresh and the button.
            LinuxShareOutput.Result result = outputPending.getNow(LinuxShareOutput.Result.FAILED);
            outputPending = null;
            if (result == LinuxShareOutput.Result.CREATED || result == LinuxShareOutput.Result.ALREADY_THERE) {
                // Waits up to 60 ticks. Because the list reloads when the counter is a multiple of
                // 5, the mixer is rescanned 12 times (at 60, 55 … 5) before giving up.
                awaitingMonitorTicks = 60;
            } else {
                Minecraft.getInstance().keyboardHandler.setClipboard(
                        "pactl load-module module-null-sink sink_name=Soundstage sink_properties=device.description=Soundstage");
                showOutputStatus(Component.translatable("gui.soundstage.share.output_manual"), THEME.warm());
            }
        }
        if (awaitingMonitorTicks > 0) {
            if (awaitingMonitorTicks % 5 == 0) {
                loadDevices();
            }

            // Checked every tick, but present changes only on the rescans above.
            if (outputListed()) {
                awaitingMonitorTicks = 0;
                // Select the new output as soon as it is listed.
                LiveInputClient.selectDevice(LinuxShareOutput.monitorName());
                showOutputStatus(Component.translatable("gui.soundstage.share.output_ready"), THEME.success());
            } else if (--awaitingMonitorTicks == 0) {
                showOutputStatus(Component.translatable("gui.soundstage.share.output_unlisted"), THEME.warm());
            }
        }
    }

    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();

        heading(g, Component.translatable("gui.soundstage.share.devices"), left(), y + 31, right());

        int listLeft = x + 10;
        int listRight = x + WINDOW_WIDTH - 10;
        UiDraw.roundRect(g, listLeft, y + LIST_TOP - 2, listRight - listLeft, LIST_BOTTOM - LIST_TOP + 4,
                4, THEME.surface());

        String chosen = LiveInputClient.device();
        g.enableScissor(listLeft, y + LIST_TOP, listRight, y + LIST_BOTTOM);
        // The first row starts scrollOffset pixels above the list top. The scissor hides rows
        // outside the list.
        int rowY = y + LIST_TOP - (int) scrollOffset;
        boolean deviceHovered = false;
        for (String device : devices) {
            boolean selected = Objects.equals(device, chosen);
            // The row's last pixel is a gap and does not hover. The list-bounds test stops a row
            // clipped by the scissor from hovering.
            boolean hovered = mouseX >= listLeft && mouseX < listRight
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 1
                    && mouseY >= y + LIST_TOP && mouseY < y + LIST_BOTTOM;
            if (selected || hovered) {
                UiDraw.roundRect(g, listLeft + 2, rowY, listRight - listLeft - 4, ROW_HEIGHT - 1, 3,
                        selected ? THEME.surfaceRaised() : THEME.surfaceHover());
            }
            if (selected) {
                UiDraw.roundRect(g, listLeft + 2, rowY + 2, 2, ROW_HEIGHT - 5, 1, THEME.accent());
            }

            // The label is the translated default, the raw device name, or a missing-device text
            // wrapping the name.
            String label = device == null
                    ? Component.translatable("gui.soundstage.share.default_device").getString()
                    : available(device)
                            ? device
                            : Component.translatable("gui.soundstage.share.device_missing", device).getString();
            // Unavailable wins over selected, so a missing chosen device is drawn dim.
            int textColour = !available(device) ? THEME.dim() : selected ? THEME.text() : THEME.muted();
            if (hovered) {
                deviceHovered = true;
                hoveredDeviceLine.draw(g, font, label, Component.literal(label),
                        listLeft + 6, rowY + 2, listRight - listLeft - 16, textColour);
            } else {
                g.text(font, UiText.ellipsize(font, label, listRight - listLeft - 16),
                        listLeft + 8, rowY + 2, textColour);
            }
            rowY += ROW_HEIGHT;
        }
        // Ticked per frame like the other carousels, so reset the one no row claimed.
        if (!deviceHovered) {
            hoveredDeviceLine.reset();
        }
        g.disableScissor();

        float level = LiveInputClient.level();
        // Converts the linear level to dB: 0.5 gives about -6.0 dB, and anything at or below 0.001
        // (or non-positive) gives the -60 floor.
        float db = level <= 0 ? METER_FLOOR_DB
                : Math.max(METER_FLOOR_DB, (float) (20 * Math.log10(level)));
        if (db > -50) {
            lastSoundMillis = System.currentTimeMillis();
        }
        int meterLeft = x + 50;
        int meterRight = x + WINDOW_WIDTH - 12;
        int meterY = y + 118;
        g.text(font, Component.translatable("gui.soundstage.share.level"),
                x + 12, meterY - 1, THEME.muted());
        UiDraw.roundRect(g, meterLeft, meterY, meterRight - meterLeft, 6, 3, THEME.surface());
        // The meter is 238 px wide (300 - 50 - 12), so -30 dB fills 238 * 30 / 60 = 119 px. A fill
        // of 1 px or less is not drawn.
        double fill = (meterRight - meterLeft) * (db - METER_FLOOR_DB) / -METER_FLOOR_DB;
        if (fill > 1) {
            // At or below -6 dB the meter is success, above -6 dB warm, and above -1 dB danger.
            int meterColour = db > -1 ? THEME.danger() : db > -6 ? THEME.warm() : THEME.success();
            UiDraw.roundRect(g, meterLeft, meterY, fill, 6, 3, meterColour);
        }

        // The first matching case wins: capture failure, recent output status, missing chosen
        // device, sharing here, sharing elsewhere, starting, then silence. If none matches, no
        // status is shown.
        net.minecraft.network.chat.Component status = null;
        int statusColour = THEME.muted();
        if (LiveInputClient.lastFailure() != null) {
            status = LiveInputClient.lastFailure();
            statusColour = 0xFFFF5555;
        } else if (outputStatus != null && (outputPending != null || awaitingMonitorTicks > 0
                || System.currentTimeMillis() - outputStatusMillis < OUTPUT_STATUS_MILLIS)) {
            status = outputStatus;
            statusColour = outputStatusColour;
        } else if (!available(chosen) && !LiveInputClient.isSharingTo(receiverPos)) {
            status = Component.translatable("gui.soundstage.share.chosen_missing", chosen);
            statusColour = THEME.warm();
        } else if (LiveInputClient.isSharingTo(receiverPos)) {
            status = Component.translatable("gui.soundstage.share.sharing_here");
            statusColour = THEME.success();
        } else if (LiveInputClient.state() == LiveInputClient.State.SHARING && LiveInputClient.target() != null) {
            status = Component.translatable("gui.soundstage.share.sharing_elsewhere",
                    LiveInputClient.target().toShortString());
            statusColour = THEME.warm();
        } else if (LiveInputClient.state() == LiveInputClient.State.STARTING) {
            status = Component.translatable("gui.soundstage.share.waiting");
        } else if (System.currentTimeMillis() - lastSoundMillis > 1500) {
            status = Component.translatable("gui.soundstage.share.no_sound");
            statusColour = THEME.dim();
        }
        if (status != null) {
            statusLine.draw(g, font, status.getString(), status, x + 12, y + 131, WINDOW_WIDTH - 24,
                    statusColour);
        } else {
            statusLine.reset();
        }

        paragraph(g, hintText(), x + 12, y + 146, WINDOW_WIDTH - 24, 5, THEME.dim());
    }

    // The general hint, followed by a platform-specific tip where one exists.
    private static net.minecraft.network.chat.Component hintText() {
        MutableComponent hint = Component.translatable("gui.soundstage.share.hint");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String tip = LinuxShareOutput.applies() ? "gui.soundstage.share.tip.linux"
                : os.contains("win") ? "gui.soundstage.share.tip.windows"
                : os.contains("mac") ? "gui.soundstage.share.tip.mac" : null;
        return tip == null ? hint
                : hint.append(" ").append(Component.translatable(tip));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Buttons get the click first, so this handles only clicks outside them.
        if (super.mouseClicked(click, doubleClick)) {
            return true;
        }
        double mx = click.x();
        double my = click.y();

        int x = panelX();
        int y = panelY();
        if (mx < x + 10 || mx >= x + WINDOW_WIDTH - 10 || my < y + LIST_TOP || my >= y + LIST_BOTTOM) {
            return false;
        }
        // Maps the click to a row. For example, 20 px below the list top with scrollOffset 13
        // gives (20 + 13) / 13 = 2, the third row. Unlike hovering, the gap pixel still selects.
        int index = (int) ((my - (y + LIST_TOP) + scrollOffset) / ROW_HEIGHT);
        if (index < 0 || index >= devices.size()) {
            return false;
        }
        String device = devices.get(index);
        if (!available(device)) {
            // Don't meter something you cannot capture.
            LiveInputClient.setPreviewing(false);
        }
        // Preview follows the new selection, so the meter runs only for a device that can be
        // captured.
        LiveInputClient.selectDevice(device);
        LiveInputClient.setPreviewing(available(device));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int y = panelY();
        if (mouseY < y + LIST_TOP || mouseY > y + LIST_BOTTOM) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        scrollOffset = Mth.clamp(scrollOffset - scrollY * ROW_HEIGHT, 0, maxScroll);
        return true;
    }

    // Closing returns to the parent screen; sharing carries on.
    @Override
    public void onClose() {
        // Only switches the screen; LiveInputClient is not told to stop.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // No longer drawn or reachable, so stop feeding the meter. Share, if running,
        // is untouched.
        LiveInputClient.setPreviewing(false);
    }
}
