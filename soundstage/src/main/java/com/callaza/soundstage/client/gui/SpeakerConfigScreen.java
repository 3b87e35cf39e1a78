/*
 * Builds the configuration screen for a single speaker block entity. It has sliders for aim
 * (pitch, yaw) and sound (range, volume, delay), a grille switch, and a button to open the
 * receiver when the speaker has a receiver position. build() creates the widgets from the block
 * entity's current values, and each change callback immediately sends a client-to-server packet
 * carrying the speaker's position. drawContent() paints the section headings, the label and
 * readout beside each slider, and the link line. It uses the same section Y helpers as build() so
 * the text lines up with the widgets. Pitch and yaw share one aim packet, so each callback reads
 * the other slider's current value.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.network.SpeakerAimC2SPacket;
import com.callaza.soundstage.network.SpeakerDelayC2SPacket;
import com.callaza.soundstage.network.SpeakerGrilleC2SPacket;
import com.callaza.soundstage.network.SpeakerRangeC2SPacket;
import com.callaza.soundstage.network.SpeakerVolumeC2SPacket;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiSlider;
import dev.calbevel.armalib.ui.UiSwitch;
import dev.calbevel.armalib.ui.UiText;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The speaker's own config screen: aim, sound, grille and the receiver link, stacked in one body.
 */
public class SpeakerConfigScreen extends UiScreen {

    /**
     * Passed to the superclass and to every widget built here, and used for all text colours in
     * drawContent.
     */
    static final Theme THEME = ScreenTheme.THEME;

    /**
     * Vertical spacing between stacked sliders within a section: with 16, the delay slider sits 32
     * px below the range slider.
     */
    private static final int ROW_HEIGHT = 16;
    /**
     * Space left of every slider for its row label; slider x is left() + 50.
     */
    private static final int LABEL_WIDTH = 50;
    /**
     * Space right of every slider for the right-aligned readout, so slider width is right() - 50 -
     * (left() + 50).
     */
    private static final int VALUE_WIDTH = 50;

    private final SpeakerBlockEntity sbe;
    /** Toggled locally and sent without waiting for the server. */
    private boolean grilleOn;

    /**
     * Slider fields let drawContent read each slider's Y and actualValue for its row, and let each
     * aim callback read the partner slider.
     */
    private UiSlider pitch;
    private UiSlider yaw;
    private UiSlider range;
    private UiSlider volume;
    private UiSlider delay;
    /**
     * Stays null when the speaker has no receiver position; drawContent then gives the link text
     * the full body width.
     */
    private UiButton openReceiver;

    public SpeakerConfigScreen(SpeakerBlockEntity sbe) {
        // Title is the block's name; the window is 300 by 196.
        super(sbe.getBlockState().getBlock().getName(), UiIcon.SPEAKER, THEME, null, 300, 196);
        this.sbe = sbe;
        // Seeds the local grille state from the block state's GRILLE property; after this, only
        // the switch changes it.
        this.grilleOn = sbe.getBlockState().getValue(AbstractSpeakerBlock.GRILLE);
    }

    /**
     * Aim section starts at the body top: heading, then pitch at +12 and yaw at +28.
     */
    private int aimY() {
        return bodyY();
    }

    private int soundY() {
        // Sound section 50 px below the body top: range at +62, volume at +78, delay at +94 from
        // the body top.
        return bodyY() + 50;
    }

    private int grilleY() {
        return bodyY() + 116;
    }

    private int linkY() {
        // Link row 26 px below the grille row, i.e. 142 px below the body top.
        return grilleY() + 26;
    }

    @Override
    protected void build() {
        // Values come from the block entity on every build.
        float initialPitch = sbe.getPitch();
        // Pitch is created before yaw, so the aim callbacks fall back to these initial values
        // while the partner field is still null.
        float initialYaw = sbe.getYawOffset();

        // Centred pitch slider from -90 to 90 in 22.5 steps. The narration formats one decimal
        // under Locale.ROOT, so 45 reads "45.0" regardless of the user's locale.
        pitch = slider(aimY() + 12, initialPitch, -90, 90, 22.5, 0.5, UiSlider.Kind.CENTRED,
                v -> Component.translatable("gui.soundstage.speaker.pitch", String.format(Locale.ROOT, "%.1f", v)),
                v -> ClientNetwork.sendToServer(new SpeakerAimC2SPacket(sbe.getBlockPos(), v.floatValue(),
                        yaw == null ? initialYaw : (float) yaw.actualValue())));

        // Yaw spans -180 to 180. Its callback resends the current pitch with the new yaw, because
        // the aim packet always carries both angles.
        yaw = slider(aimY() + 12 + ROW_HEIGHT, initialYaw, -180, 180, 22.5, 0.5, UiSlider.Kind.CENTRED,
                v -> Component.translatable("gui.soundstage.speaker.yaw", String.format(Locale.ROOT, "%.1f", v)),
                v -> ClientNetwork.sendToServer(new SpeakerAimC2SPacket(sbe.getBlockPos(),
                        pitch == null ? initialPitch : (float) pitch.actualValue(), v.floatValue())));

        // Plain sliders pass NaN for the mark argument, which the centred aim sliders set to 0.5.
        // Range runs from 8 to 128 in steps of 4 and is sent as an int truncated by intValue().
        range = slider(soundY() + 12, sbe.getRange(), 8, 128, 4, Double.NaN, UiSlider.Kind.PLAIN,
                v -> Component.translatable("gui.soundstage.speaker.range", (int) (double) v),
                v -> ClientNetwork.sendToServer(new SpeakerRangeC2SPacket(sbe.getBlockPos(), v.intValue())));

        // Volume runs from 0 to 100 percent in steps of 1.
        volume = slider(soundY() + 12 + ROW_HEIGHT, sbe.getVolumePercent(), 0, 100, 1, Double.NaN, UiSlider.Kind.PLAIN,
                v -> Component.translatable("gui.soundstage.speaker.volume", (int) (double) v),
                v -> ClientNetwork.sendToServer(new SpeakerVolumeC2SPacket(sbe.getBlockPos(), v.intValue())));

        // Delay runs from 0 to 500 ms in steps of 20, sitting two row heights below range.
        delay = slider(soundY() + 12 + 2 * ROW_HEIGHT, sbe.getDelayMs(), 0, 500, 20, Double.NaN, UiSlider.Kind.PLAIN,
                v -> Component.translatable("gui.soundstage.speaker.delay", (int) (double) v),
                v -> ClientNetwork.sendToServer(new SpeakerDelayC2SPacket(sbe.getBlockPos(), v.intValue())));

        // The switch reads grilleOn through a supplier. Clicking flips the local flag first, then
        // sends the new value, so the switch shows the change before any server reply.
        addRenderableWidget(new UiSwitch(THEME, right() - 24, grilleY() + 2,
                Component.translatable("gui.soundstage.speaker.grille_label"), () -> grilleOn, () -> {
                    grilleOn = !grilleOn;
                    ClientNetwork.sendToServer(new SpeakerGrilleC2SPacket(sbe.getBlockPos(), grilleOn));
                }));

        // The receiver button exists only while the speaker reports a receiver position at build
        // time.
        if (sbe.getReceiverPos() != null) {
            Component label = Component.translatable("gui.soundstage.speaker.open_receiver");
            // The width is sized to the label, and the button is right-aligned to right() and
            // placed 4 px above the link text line.
            int w = UiButton.widthFor(label, true, 10, 8);
            openReceiver = addRenderableWidget(
                    new UiButton(THEME, right() - w, linkY() - 4, w, 17, UiButton.Look.PILL,
                            () -> SoundstageClientInit.openSpeakerScreen(sbe))
                            .icon(UiIcon.MUSIC).iconSize(10).label(label));
        }
    }

    /**
     * Shared slider factory: 12 px tall, spanning between the label and readout columns,
     * registered as a renderable widget and returned for the field.
     */
    private UiSlider slider(int y, double current, double min, double max, double step, double mark,
                            UiSlider.Kind kind, Function<Double, Component> narration, Consumer<Double> onChange) {
        int x = left() + LABEL_WIDTH;
        UiSlider slider = new UiSlider(THEME, x, y, right() - VALUE_WIDTH - x, 12,
                current, min, max, step, mark, kind, narration, onChange);
        return addRenderableWidget(slider);
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Each heading and row draws at the same Y helpers used in build(), so moving a section
        // means changing only the helper.
        heading(g, Component.translatable("gui.soundstage.speaker.aim"), left(), aimY(), right());
        row(g, pitch, "gui.soundstage.speaker.pitch_label", v -> String.format(Locale.ROOT, "%.1f\u00B0", v));
        row(g, yaw, "gui.soundstage.speaker.yaw_label", v -> String.format(Locale.ROOT, "%.1f\u00B0", v));

        heading(g, Component.translatable("gui.soundstage.speaker.sound"), left(), soundY(), right());
        row(g, range, "gui.soundstage.speaker.range_label",
                v -> Component.translatable("gui.soundstage.speaker.range_value", (int) (double) v).getString());
        // Volume readout truncates to an int and appends "%", e.g. 73.0 shows "73%".
        row(g, volume, "gui.soundstage.speaker.volume_label", v -> (int) (double) v + "%");
        row(g, delay, "gui.soundstage.speaker.delay_label", v -> (int) (double) v + " ms");

        g.text(font, Component.translatable("gui.soundstage.speaker.grille_label"),
                left(), grilleY(), THEME.text());
        g.text(font, Component.translatable("gui.soundstage.speaker.grille_hint"),
                left(), grilleY() + 11, THEME.dim());

        // The receiver position is read again every frame. The text can change without a rebuild,
        // but the button's presence is fixed at build time.
        BlockPos receiver = sbe.getReceiverPos();
        Component link = receiver == null
                ? Component.translatable("gui.soundstage.speaker.not_linked")
                : Component.translatable("gui.soundstage.speaker.linked_to",
                        receiver.getX(), receiver.getY(), receiver.getZ());
        // With the button present, the text ends 6 px left of it; otherwise it runs to right().
        // The string is ellipsized to that width.
        int linkWidth = (openReceiver == null ? right() : openReceiver.getX() - 6) - left();
        g.text(font, UiText.ellipsize(font, link.getString(), linkWidth), left(), linkY(), THEME.muted());
    }

    /** Label to the left of the slider, its readout to the right. */
    private void row(UiGraphics g, UiSlider slider, String labelKey, DoubleFunction<String> value) {
        // Text starts 2 px below the slider's top edge, inside its 12 px height.
        int textY = slider.getY() + 2;
        g.text(font, Component.translatable(labelKey), left(), textY, THEME.muted());
        String shown = value.apply(slider.actualValue());
        // The readout is right-aligned by subtracting its rendered width from right().
        g.text(font, shown, right() - font.width(shown), textY, THEME.text());
    }
}
