/*
 * Keeps this client's appearance and audio-sharing preferences in a client-scoped config spec and
 * serves them through the AppearanceSettings interface. The static initializer builds the spec
 * once: Values defines each setting on a fresh builder, taking each default from the interface's
 * own default methods, and the built spec is then registered under a fixed id. Getters read the
 * live setting on each call. The three setters write the new value and save the whole spec
 * straight away, so a failed write reaches the caller as an unchecked exception.
 */
package com.callaza.soundstage.config;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.DoubleSetting;
import dev.calbevel.armalib.core.config.EnumSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.StringSetting;

import java.io.IOException;
import java.io.UncheckedIOException;

/** This client's appearance settings, saved in {@code soundstage-client.aon}. */
public final class AppearanceConfigSpec implements AppearanceSettings {

    /**
     * Id handed to Configs.register together with the built spec.
     */
    private static final String REGISTRATION_ID = "soundstage_config_internal";

    /**
     * Assigned once in the static block; save() passes this same handle to Configs.save.
     */
    public static final ConfigSpec SPEC;

    /**
     * Typed handles for every setting, filled in by the static block before the spec is built.
     */
    private static final Values VALUES;

    /**
     * An anonymous implementation that overrides nothing, so each method returns the interface
     * default, and Values reads these as the settings' defaults. It must stay above the static
     * block: static initializers run in source order, and moving it below would leave it null
     * while Values runs.
     */
    private static final AppearanceSettings DEFAULTS = new AppearanceSettings() { };

    static {
        // The order of these three lines is fixed, because every setting has to be defined on the
        // builder before build() turns it into the registered spec.
        ConfigSpec.Builder builder = ConfigSpec.builder("soundstage-client", Scope.CLIENT);
        VALUES = new Values(builder);
        SPEC = Configs.register(REGISTRATION_ID, builder.build());
    }

    /**
     * Holds one final handle per setting, each created while that setting is defined; the
     * interface methods below only read or write these handles.
     */
    private static final class Values {
        final DoubleSetting driverExcursionGain;
        final BooleanSetting trackChangeToast;
        final BooleanSetting trackChangeToastArtwork;
        final BooleanSetting showSubtitles;
        final EnumSetting<AppearanceSettings.SubtitleSize> subtitleSize;
        final StringSetting shareDevice;

        Values(ConfigSpec.Builder builder) {
            builder.push("appearance",
                    "How this client draws Soundstage's speakers. Affects nothing else.");
            // Bounded to 0.25–8.0. The default comes from AppearanceSettings, so changing it there
            // also changes the default written to the file.
            this.driverExcursionGain = builder.defineInRange("driverExcursionGain",
                    DEFAULTS.driverExcursionGain(), 0.25, 8.0,
                    "How readily a speaker cone reaches its full travel.",
                    "1.0 moves the cones by exactly the signal the speaker is playing. Higher values",
                    "make ordinary music read on the smaller drivers, whose travel is otherwise a",
                    "fraction of a pixel; lower values calm them down. The mechanical limit does not",
                    "change: a cone still stops where the cabinet's recess and the driver's own",
                    "suspension say it does, so this cannot push one through its grille.");
            this.trackChangeToast = builder.define("trackChangeToast",
                    DEFAULTS.trackChangeToast(),
                    "Show a toast naming the track when playback changes on a receiver nearby.",
                    "Turning it off means no announcement of a track change.");
            this.trackChangeToastArtwork = builder.define("trackChangeToastArtwork",
                    DEFAULTS.trackChangeToastArtwork(),
                    "Show the track's cover art on that toast, and on a display's now-playing card.",
                    "Fetching it means this client connects to whoever hosts the image, which is a",
                    "separate decision from whether to show the toast at all. With this off the",
                    "toast and the card still name the track and nothing is downloaded.");
            this.showSubtitles = builder.define("showSubtitles", DEFAULTS.showSubtitles(),
                    "Show a screen's subtitle captions, when the video playing on it has any.",
                    "Off draws no captions; nothing else about the screen's picture changes.");
            this.subtitleSize = builder.defineEnum("subtitleSize", DEFAULTS.subtitleSize(),
                    "How large a screen draws its subtitle captions: SMALL, MEDIUM or LARGE.",
                    "Set from the display menu; there is rarely a reason to edit it here.");
            builder.pop();

            // A separate sharing section, opened only after the appearance section has been
            // popped.
            builder.push("sharing", "Sharing this computer's audio through a receiver.");
            this.shareDevice = builder.define("shareDevice", DEFAULTS.shareDevice(),
                    "The input device to share from, as the share screen lists it. Empty for the",
                    "system's default input. Set from that screen; there is rarely a reason to edit it here.");
            builder.pop();
        }
    }

    @Override public String shareDevice() { return VALUES.shareDevice.get(); }

    @Override
    public void setShareDevice(String device) {
        // Null is stored as the empty string, which the setting's description treats as the
        // system's default input; the change is saved at once.
        VALUES.shareDevice.set(device == null ? "" : device);
        save();
    }

    /**
     * The setting holds a double and this narrows it to float; within 0.25–8.0 that costs only
     * precision, not range.
     */
    @Override public float driverExcursionGain() { return VALUES.driverExcursionGain.get().floatValue(); }
    @Override public boolean trackChangeToast() { return VALUES.trackChangeToast.get(); }
    @Override public boolean trackChangeToastArtwork() { return VALUES.trackChangeToastArtwork.get(); }
    @Override public boolean showSubtitles() { return VALUES.showSubtitles.get(); }
    /**
     * Written from the display menu like subtitleSize; each change is saved immediately rather
     * than batched.
     */
    @Override public void setShowSubtitles(boolean showSubtitles) {
        VALUES.showSubtitles.set(showSubtitles);
        save();
    }

    @Override public AppearanceSettings.SubtitleSize subtitleSize() {
        return VALUES.subtitleSize.get();
    }

    @Override public void setSubtitleSize(AppearanceSettings.SubtitleSize subtitleSize) {
        VALUES.subtitleSize.set(subtitleSize);
        save();
    }

    /**
     * Writes the whole spec, not just the changed value. The checked IOException is rethrown
     * unchecked, so the setters can call this without declaring IOException themselves.
     */
    private static void save() {
        try {
            Configs.save(SPEC);
        } catch (IOException e) {
            throw new UncheckedIOException("soundstage-client.aon could not be saved", e);
        }
    }
}
