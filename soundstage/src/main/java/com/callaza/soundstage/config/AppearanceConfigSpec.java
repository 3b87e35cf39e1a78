/*
 * Stores the client's appearance and sharing choices in the soundstage-client config file and
 * serves them through the AppearanceSettings interface. A static initializer builds the spec,
 * defines each setting in the nested Values holder, and registers the finished spec under the mod
 * id. The getters read those settings directly, while the three setters write a value and then
 * persist the whole spec through save(). Defaults come from the interface's own default methods,
 * so the file and the interface agree on first run.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.RigStaging;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.DoubleSetting;
import dev.calbevel.armalib.core.config.EnumSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.StringSetting;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Backs {@link AppearanceSettings} with the client's {@code soundstage-client} config file.
 */
public final class AppearanceConfigSpec implements AppearanceSettings {

    /** The mod id passed to {@link Configs#register}, so the mod list finds Soundstage's config screen. */
    private static final String REGISTRATION_ID = "soundstage";

    public static final ConfigSpec SPEC;

    private static final Values VALUES;

    /**
     * An AppearanceSettings with no overrides, used only to read the interface defaults;
     * driverExcursionGain starts at 1.0 and subtitleSize at MEDIUM, for example.
     */
    private static final AppearanceSettings D = new AppearanceSettings() {};

    static {
        ConfigSpec.Builder b = ConfigSpec.builder("soundstage-client", Scope.CLIENT);
        // VALUES is filled in from the builder before build() is called, so every setting it holds
        // is defined in the spec that gets registered.
        VALUES = new Values(b);
        SPEC = Configs.register(REGISTRATION_ID, b.build());
    }

    private static final class Values {
        final DoubleSetting driverExcursionGain;
        final BooleanSetting trackChangeToast;
        final BooleanSetting trackChangeToastArtwork;
        final BooleanSetting showSubtitles;
        final EnumSetting<AppearanceSettings.SubtitleSize> subtitleSize;
        final StringSetting shareDevice;

        Values(ConfigSpec.Builder b) {
            // push opens a named section and pop closes it; the pop before the second push keeps
            // sharing beside appearance rather than nested inside it.
            b.push("appearance", "How this client draws Soundstage's speakers. Affects nothing else.");
            // The stored value is limited to 0.25 through 8.0, with the interface's 1.0 as the
            // default.
            driverExcursionGain = b.defineInRange("driverExcursionGain", D.driverExcursionGain(),
                0.25, 8.0,
                "How readily a speaker cone reaches its full travel.",
                "1.0 moves the cones by exactly the signal the speaker is playing. Higher values",
                "make ordinary music read on the smaller drivers, whose travel is otherwise a",
                "fraction of a pixel; lower values calm them down. The mechanical limit does not",
                "change: a cone still stops where the cabinet's recess and the driver's own",
                "suspension say it does, so this cannot push one through its grille.");
            trackChangeToast = b.define("trackChangeToast", D.trackChangeToast(),
                "Show a toast naming the track when playback changes on a receiver nearby.",
                "This is the only announcement there is: turning it off means no notice of a",
                "track change, not a return to the action-bar line it replaced.");
            trackChangeToastArtwork = b.define("trackChangeToastArtwork", D.trackChangeToastArtwork(),
                "Show the track's cover art on that toast, and on a display's now-playing card.",
                "Fetching it means this client connects to whoever hosts the image, which is a",
                "separate decision from whether to show the toast at all. With this off the",
                "toast and the card still name the track and nothing is downloaded.");
            showSubtitles = b.define("showSubtitles", D.showSubtitles(),
                "Show a screen's subtitle captions, when the video playing on it has any.",
                "Off draws no captions; nothing else about the screen's picture changes.");
            subtitleSize = b.defineEnum("subtitleSize", D.subtitleSize(),
                "How large a screen draws its subtitle captions: SMALL, MEDIUM or LARGE.",
                "Set from the display menu; there is rarely a reason to edit it here.");
            b.pop();
            b.push("sharing", "Sharing this computer's audio through a receiver.");
            shareDevice = b.define("shareDevice", D.shareDevice(),
                "The input device to share from, as the share screen lists it. Empty for the",
                "system's default input. Set from that screen; there is rarely a reason to edit it here.");
            b.pop();
        }
    }

    @Override
    public String shareDevice() {
        return VALUES.shareDevice.get();
    }

    @Override
    public void setShareDevice(String device) {
        // Null becomes an empty string, which the interface defines as the system's default input,
        // so the file never holds null.
        VALUES.shareDevice.set(device == null ? "" : device);
        save();
    }

    @Override
    public float driverExcursionGain() {
        // The setting holds a boxed Double; it is unboxed and narrowed to float, so 1.5 reads as
        // 1.5f.
        return (float) (double) VALUES.driverExcursionGain.get();
    }

    @Override
    public boolean trackChangeToast() {
        return VALUES.trackChangeToast.get();
    }

    @Override
    public boolean trackChangeToastArtwork() {
        return VALUES.trackChangeToastArtwork.get();
    }

    @Override
    public boolean showSubtitles() {
        return VALUES.showSubtitles.get();
    }

    @Override
    public void setShowSubtitles(boolean showSubtitles) {
        // Each setter writes the live value first and then saves, so the new value is in effect
        // even if the save throws.
        VALUES.showSubtitles.set(showSubtitles);
        save();
    }

    @Override
    public AppearanceSettings.SubtitleSize subtitleSize() {
        return VALUES.subtitleSize.get();
    }

    @Override
    public void setSubtitleSize(AppearanceSettings.SubtitleSize subtitleSize) {
        VALUES.subtitleSize.set(subtitleSize);
        save();
    }

    private static void save() {
        // When RigStaging.fault reports "settings-unsaved", the write is skipped and the change
        // lives only in memory for this session.
        if (RigStaging.fault("settings-unsaved")) {
            return;
        }
        // The IOException is rethrown unchecked because the interface setters declare no
        // exceptions; callers of setShowSubtitles, setSubtitleSize and setShareDevice receive it
        // as an UncheckedIOException.
        try {
            Configs.save(SPEC);
        } catch (IOException e) {
            // The value is already live for this session; a failed save is reported rather than
            // treated as durable.
            throw new UncheckedIOException("soundstage-client.aon could not be saved", e);
        }
    }
}
