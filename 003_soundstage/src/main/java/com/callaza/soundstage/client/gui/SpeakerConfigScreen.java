/*
 * Builds a fixed-size panel of sliders, a switch and an optional button for one speaker block
 * entity, and sends each change to the server as its own packet. build() creates the widgets at
 * fixed offsets from bodyY(). drawContent() then paints headings, labels and each slider's current
 * value beside them on every frame. Pitch and yaw travel in one aim packet, so each aim slider
 * reads the other's current value when it fires. The grille state lives in the local grilleOn
 * field, which is seeded from the block state and flipped before each send.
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

import net.minecraft.class_2338;
import net.minecraft.class_2561;

/**
 * The configuration panel for one speaker: aim, range, volume, delay, grille, and the link to its receiver.
 * {@link #sbe} is the speaker being configured.
 */
public class SpeakerConfigScreen extends UiScreen {

    static final Theme THEME = ScreenTheme.THEME;

    private static final int ROW_HEIGHT = 16;
    private static final int LABEL_WIDTH = 50;
    private static final int VALUE_WIDTH = 50;

    private final SpeakerBlockEntity sbe;
    private boolean grilleOn;

    private UiSlider pitch;
    private UiSlider yaw;
    private UiSlider range;
    private UiSlider volume;
    private UiSlider delay;
    private UiButton openReceiver;

    /**
     * @param sbe the speaker being configured
     */
    public SpeakerConfigScreen(SpeakerBlockEntity sbe) {
        // The title is the name of the block in the speaker's current state.
        super(sbe.method_11010().method_26204().method_9518(), UiIcon.SPEAKER, THEME, null, 300, 196);
        this.sbe = sbe;
        // The switch reads this field, not the block state. Once the screen is open, only clicks
        // on the switch change what it shows.
        this.grilleOn = sbe.method_11010().method_11654(AbstractSpeakerBlock.GRILLE);
    }

    // The body is laid out top-down from a fixed origin, so every section moves together instead of each widget carrying its own y.

    private int aimY() {
        return bodyY();
    }

    private int soundY() {
        return bodyY() + 50;
    }

    private int grilleY() {
        return bodyY() + 116;
    }

    private int linkY() {
        return bodyY() + 142;
    }

    @Override
    protected void build() {
        // These are captured before any slider exists. An aim packet sent while the other slider
        // field is still null falls back to them instead of failing.
        float initialPitch = sbe.getPitch();
        float initialYaw = sbe.getYawOffset();

        // The narration formats to one decimal with Locale.ROOT, so 12.34 reads as "12.3" whatever
        // the client's locale is.
        pitch = slider(aimY() + 12, initialPitch, -90, 90, 22.5D, 0.5D, UiSlider.Kind.CENTRED,
                v -> class_2561.method_43469("gui.soundstage.speaker.pitch", String.format(Locale.ROOT, "%.1f", v)),
                v -> ClientNetwork.sendToServer(new SpeakerAimC2SPacket(
                        sbe.method_11016(), v.floatValue(),
                        yaw == null ? initialYaw : (float) yaw.actualValue())));
        // This row sits ROW_HEIGHT (16) below pitch. The yaw span of -180..180 is twice the pitch
        // span, with the same step.
        yaw = slider(aimY() + 12 + ROW_HEIGHT, initialYaw, -180, 180, 22.5D, 0.5D, UiSlider.Kind.CENTRED,
                v -> class_2561.method_43469("gui.soundstage.speaker.yaw", String.format(Locale.ROOT, "%.1f", v)),
                v -> ClientNetwork.sendToServer(new SpeakerAimC2SPacket(
                        sbe.method_11016(),
                        pitch == null ? initialPitch : (float) pitch.actualValue(), v.floatValue())));

        // Range, volume and delay pass NaN as the mark. Their values reach both the narration and
        // the packet through intValue(), which truncates toward zero.
        range = slider(soundY() + 12, sbe.getRange(), 8.0D, 128.0D, 4, Double.NaN, UiSlider.Kind.PLAIN,
                v -> class_2561.method_43469("gui.soundstage.speaker.range", v.intValue()),
                v -> ClientNetwork.sendToServer(new SpeakerRangeC2SPacket(sbe.method_11016(), v.intValue())));
        volume = slider(soundY() + 12 + ROW_HEIGHT, sbe.getVolumePercent(), 0, 100, 1, Double.NaN, UiSlider.Kind.PLAIN,
                v -> class_2561.method_43469("gui.soundstage.speaker.volume", v.intValue()),
                v -> ClientNetwork.sendToServer(new SpeakerVolumeC2SPacket(sbe.method_11016(), v.intValue())));
        delay = slider(soundY() + 12 + ROW_HEIGHT * 2, sbe.getDelayMs(), 0, 500, 20, Double.NaN, UiSlider.Kind.PLAIN,
                v -> class_2561.method_43469("gui.soundstage.speaker.delay", v.intValue()),
                v -> ClientNetwork.sendToServer(new SpeakerDelayC2SPacket(sbe.method_11016(), v.intValue())));

        // Each toggle flips the local flag first and then sends the new value. The packet
        // therefore always carries the state the switch now shows.
        method_37063(new UiSwitch(THEME, right() - 24, grilleY() + 2,
                class_2561.method_43471("gui.soundstage.speaker.grille_label"), () -> grilleOn, () -> {
            grilleOn = !grilleOn;
            ClientNetwork.sendToServer(new SpeakerGrilleC2SPacket(sbe.method_11016(), grilleOn));
        }));

        // The button is created only if a receiver is linked when build() runs. Otherwise
        // openReceiver stays null, and drawContent lets the link text use the full width.
        if (sbe.getReceiverPos() != null) {
            class_2561 open = class_2561.method_43471("gui.soundstage.speaker.open_receiver");
            int w = UiButton.widthFor(open, true, 10, 8);
            openReceiver = method_37063(new UiButton(THEME, right() - w, linkY() - 4, w, 17,
                    UiButton.Look.PILL, () -> SoundstageClientInit.openSpeakerScreen(sbe))
                    .icon(UiIcon.MUSIC).iconSize(10).label(open));
        }
    }

    /**
     * Every slider spans from left()+LABEL_WIDTH to right()-VALUE_WIDTH. For example, with left 10
     * and right 290, x is 60 and w is 190. This leaves room for the label on the left and the
     * value text on the right.
     */
    private UiSlider slider(int y, double current, double min, double max, double step, double mark, UiSlider.Kind kind,
                            Function<Double, class_2561> narration, Consumer<Double> onChange) {
        int x = left() + LABEL_WIDTH;
        int w = right() - VALUE_WIDTH - x;
        UiSlider s = new UiSlider(THEME, x, y, w, 12, current, min, max, step, mark, kind, narration, onChange);
        return method_37063(s);
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The three groups answer "where is it", "how does it sound" and "what is it attached to", so that is their order.

        heading(g, class_2561.method_43471("gui.soundstage.speaker.aim"), left(), aimY(), right());
        row(g, pitch, "gui.soundstage.speaker.pitch_label", v -> String.format(Locale.ROOT, "%.1f°", v));
        row(g, yaw, "gui.soundstage.speaker.yaw_label", v -> String.format(Locale.ROOT, "%.1f°", v));

        heading(g, class_2561.method_43471("gui.soundstage.speaker.sound"), left(), soundY(), right());
        // The range value goes through a translation key with the integer. The other rows build
        // their value strings directly.
        row(g, range, "gui.soundstage.speaker.range_label",
                v -> class_2561.method_43469("gui.soundstage.speaker.range_value", (int) v).getString());
        row(g, volume, "gui.soundstage.speaker.volume_label", v -> (int) v + "%");
        row(g, delay, "gui.soundstage.speaker.delay_label", v -> (int) v + " ms");

        g.text(this.field_22793, class_2561.method_43471("gui.soundstage.speaker.grille_label"), left(), grilleY(), THEME.text());
        g.text(this.field_22793, class_2561.method_43471("gui.soundstage.speaker.grille_hint"),
                left(), grilleY() + 11, THEME.dim());

        // The link is read again on each frame. The text can therefore change while the button
        // stays as build() left it.
        class_2338 receiver = sbe.getReceiverPos();
        class_2561 link = receiver == null
                ? class_2561.method_43471("gui.soundstage.speaker.not_linked")
                : class_2561.method_43469("gui.soundstage.speaker.linked_to",
                        receiver.method_10263(), receiver.method_10264(), receiver.method_10260());
        // With a button present, the text stops 6 px short of the button's x, so the ellipsized
        // link never runs under it.
        int linkRight = openReceiver == null ? right() : openReceiver.method_46426() - 6;
        g.text(this.field_22793, UiText.ellipsize(this.field_22793, link.getString(), linkRight - left()),
                left(), linkY(), THEME.muted());
    }

    /**
     * The label is drawn at left(), and the value is right-aligned to right() using its measured
     * width. Both sit 2 px below the slider's top.
     */
    private void row(UiGraphics g, UiSlider slider, String labelKey, DoubleFunction<String> value) {
        int textY = slider.method_46427() + 2;
        g.text(this.field_22793, class_2561.method_43471(labelKey), left(), textY, THEME.muted());
        String shown = value.apply(slider.actualValue());
        g.text(this.field_22793, shown, right() - this.field_22793.method_1727(shown), textY, THEME.text());
    }
}
