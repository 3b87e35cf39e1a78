/*
 * Serves Soundstage's settings from a registered config spec rather than from the interface
 * defaults. A static initializer defines every key, seeded with the matching SoundstageSettings
 * default, and keeps the setting handles in one shared Values holder. Each getter reads its handle
 * on every call, so all instances of this class see the same current values. The only interface
 * method that writes, setOauthRefreshToken, stores the token and then saves the spec, though a rig
 * session may skip that save or turn the HTTP source on. Package-private accessors give other code
 * in this package the raw handles for three of the settings.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.RigStaging;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.StringListSetting;
import dev.calbevel.armalib.core.config.StringSetting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * The config-backed {@link SoundstageSettings}. Defaults are the
 * {@link SoundstageSettings} interface defaults; the spec mirrors them when
 * defining each key.
 */
public final class SoundstageConfigSpec implements SoundstageSettings {
    private static final String REGISTRATION_ID = "soundstage_config_internal";

    public static final ConfigSpec SPEC;
    private static final Values VALUES;
    /**
     * An empty anonymous implementation, so every value it returns is an interface default, and
     * Values reads it to seed each key. Java runs static initializers in textual order, and this
     * one sits above the static block, so it is already set when Values is constructed. Moved
     * below the block, it would still be null there and class initialization would fail.
     */
    private static final SoundstageSettings DEFAULTS = new SoundstageSettings() {
    };

    static {
        ConfigSpec.Builder builder = ConfigSpec.builder("soundstage", Scope.COMMON);
        // The Values constructor defines every key on the builder, so it has to finish before
        // build() is called for the built spec to contain those keys.
        VALUES = new Values(builder);
        // SPEC keeps what Configs.register returns for the built spec, and that is the object
        // save() later passes to Configs.save.
        SPEC = Configs.register(REGISTRATION_ID, builder.build());
    }

    /**
     * Holds one handle per key, filled once by the static block and shared by every instance, so
     * the getters never cache values of their own.
     */
    private static final class Values {
        final StringSetting oauthRefreshToken;
        final StringSetting poToken;
        final StringSetting visitorData;
        final BooleanSetting allowYoutubeSearch;
        final StringListSetting youtubeClients;
        final BooleanSetting enableYoutube;
        final BooleanSetting enableSoundCloud;
        final BooleanSetting enableBandcamp;
        final BooleanSetting enableVimeo;
        final BooleanSetting enableTwitch;
        final BooleanSetting enableHttp;
        final BooleanSetting allowPrivateNetworkHosts;
        final BooleanSetting enableLiveInput;
        final BooleanSetting enableMediaFolder;
        final BooleanSetting enableVideo;
        final StringSetting ffmpegPath;
        final BooleanSetting downloadFfmpeg;
        final IntSetting maxVideoHeight;
        final StringListSetting urlAllowPatterns;
        final StringListSetting urlDenyPatterns;
        final IntSetting maxPlaylistTracks;
        final IntSetting maxQueueSize;
        final IntSetting maxPlayingReceivers;

        /**
         * Each push is closed by a pop before the next one, so the keys defined between them fall
         * under that section: general, sources, video, filters and limits, in that order.
         */
        Values(ConfigSpec.Builder builder) {
            builder.push("general");
            oauthRefreshToken = builder.define("oauthRefreshToken", DEFAULTS.oauthRefreshToken(),
                    "YouTube OAuth Refresh Token");
            // Only the three YouTube credential strings are flagged with secret(), each right
            // after it is defined.
            oauthRefreshToken.secret();
            poToken = builder.define("poToken", DEFAULTS.poToken(), "YouTube PO Token");
            poToken.secret();
            visitorData = builder.define("visitorData", DEFAULTS.visitorData(), "YouTube Visitor Data");
            visitorData.secret();
            allowYoutubeSearch = builder.define("allowYoutubeSearch", DEFAULTS.allowYoutubeSearch(),
                    "Allow YouTube Search");
            // The text after the default is the key's description, split one line per argument, as
            // with every other define call here.
            youtubeClients = builder.defineList("youtubeClients", DEFAULTS.youtubeClients(),
                    "Which YouTube clients to try, in order, by youtube-source class name.",
                    "Exists as config because it expires: YouTube periodically breaks one client or",
                    "another, and the fix is a different order rather than a code change. An unknown",
                    "name is skipped with a warning, so a typo cannot take YouTube down entirely.",
                    "The Tv client is appended automatically when an OAuth token is configured.");
            builder.pop();

            builder.push("sources", "Which audio sources players are allowed to load from.");
            enableYoutube = builder.define("enableYoutube", DEFAULTS.enableYoutube(), "Allow YouTube links");
            enableSoundCloud = builder.define("enableSoundCloud", DEFAULTS.enableSoundCloud(), "Allow SoundCloud links");
            enableBandcamp = builder.define("enableBandcamp", DEFAULTS.enableBandcamp(), "Allow Bandcamp links");
            enableVimeo = builder.define("enableVimeo", DEFAULTS.enableVimeo(), "Allow Vimeo links");
            enableTwitch = builder.define("enableTwitch", DEFAULTS.enableTwitch(), "Allow Twitch stream links");
            enableHttp = builder.define("enableHttp", DEFAULTS.enableHttp(),
                    "Allow arbitrary direct HTTP(S) media URLs.",
                    "OFF by default, and the only source that is. Every other source resolves through a",
                    "known platform's API; this one makes the SERVER fetch whatever URL a player types,",
                    "which can be used to probe hosts only the server can reach (other containers, the",
                    "local network, cloud metadata endpoints). Enable only on a trusted player base, and",
                    "preferably alongside urlAllowPatterns.");
            allowPrivateNetworkHosts = builder.define("allowPrivateNetworkHosts", DEFAULTS.allowPrivateNetworkHosts(),
                    "Permit direct HTTP URLs that resolve to loopback, private, or link-local addresses,",
                    "for operators only: other players are always refused, including through redirects",
                    "and playlists. Only consulted when enableHttp is true. Leave false unless you are",
                    "deliberately streaming from another machine on the same LAN.");
            enableLiveInput = builder.define("enableLiveInput", DEFAULTS.enableLiveInput(),
                    "Allow players to share audio from their own computer through a receiver: an input",
                    "device on their machine, such as a virtual audio cable an app plays into. A share",
                    "is refused by a receiver's lock and counts toward maxPlayingReceivers like any track.");
            enableMediaFolder = builder.define("enableMediaFolder", DEFAULTS.enableMediaFolder(),
                    "Allow media:<name> to play a file from the soundstage-media folder in the server's",
                    "directory (in singleplayer, the game directory). A player names a file directly in",
                    "that folder and nothing else: no paths, no subfolders, no hidden files.");
            builder.pop();

            builder.push("video", "How the server makes video for screens.");
            enableVideo = builder.define("enableVideo", DEFAULTS.enableVideo(),
                    "Make video for screens at all. On by default. Off, screens stay black, a media",
                    "file with a picture plays its sound only, and YouTube plays the same sound-only",
                    "way it always does without a linked screen. Sound is never affected.");
            ffmpegPath = builder.define("ffmpegPath", DEFAULTS.ffmpegPath(),
                    "The ffmpeg program: a name on the PATH, or a full path. ffprobe is looked for beside it,",
                    "then on the PATH. Optional: without it, media files play with sound only.");
            downloadFfmpeg = builder.define("downloadFfmpeg", DEFAULTS.downloadFfmpeg(),
                    "Let Soundstage download ffmpeg when this server has none: a GPL build from",
                    "github.com/BtbN/FFmpeg-Builds (about 60 MB for Linux, 76 MB for Windows, 180 MB",
                    "unpacked), checked against the SHA-256 this version of Soundstage carries, test-run,",
                    "and kept in the soundstage-ffmpeg folder in the server's directory. It is only used",
                    "while ffmpegPath is \"ffmpeg\" and no ffmpeg runs from the PATH. Linux (x64, arm64,",
                    "glibc) and Windows (x64, arm64); not macOS. OFF by default: turning it on means this",
                    "server downloads and runs a program from the internet.");
            // The default is the interface's 480, which lies inside the 144 to 1080 range given
            // here, so any change to that default must stay inside this range as well.
            maxVideoHeight = builder.defineInRange("maxVideoHeight", DEFAULTS.maxVideoHeight(), 144, 1080,
                    "Tallest picture sent to screens, in lines. Every client decodes it on its own",
                    "processor, so taller costs every viewer more.");
            builder.pop();

            // The description spells out how the two lists combine: with allow set to one YouTube
            // pattern, a URL matching it passes even if it also matches deny, while with allow
            // empty only deny is checked.
            builder.push("filters",
                    "Regex filters applied to the requested URL before it is resolved.",
                    "If allow is non-empty a URL must match at least one entry to be accepted, and deny",
                    "is not consulted. If allow is empty, any URL is accepted unless it matches deny.",
                    "Patterns are matched against the whole URL, case-insensitively.");
            urlAllowPatterns = builder.defineList("urlAllowPatterns", DEFAULTS.urlAllowPatterns(),
                    "Example: [\"^https://(www\\\\.)?youtube\\\\.com/.*\"]");
            urlDenyPatterns = builder.defineList("urlDenyPatterns", DEFAULTS.urlDenyPatterns(),
                    "Example: [\".*\\\\.exe$\"]");
            builder.pop();

            builder.push("limits", "Bounds on queues, and on how many receivers may play at once.");
            // The lower bound of 1 keeps a playlist link able to enqueue at least one track; with
            // the default of 25, a 40-track playlist queues 25.
            maxPlaylistTracks = builder.defineInRange("maxPlaylistTracks", DEFAULTS.maxPlaylistTracks(), 1, 1000,
                    "Most tracks one playlist link may enqueue. A watch URL carrying '&list=' or a search",
                    "result queues only the track the player actually selected, so this applies to genuine",
                    "playlist links.");
            maxQueueSize = builder.defineInRange("maxQueueSize", DEFAULTS.maxQueueSize(), 1, 10000,
                    "Most tracks a single receiver may hold queued at once.");
            // Unlike the other two limits, this range starts at 0, because 0 is the value that
            // means no limit; 1024 is the highest cap that can be set.
            maxPlayingReceivers = builder.defineInRange("maxPlayingReceivers", DEFAULTS.maxPlayingReceivers(), 0, 1024,
                    "Most receivers and party boxes that may play at once on this server; 0 means no limit.",
                    "Each one playing decodes, encodes and streams audio to everyone nearby, and fetches from",
                    "its source. A player asked to start one beyond this is told to stop another first.");
            builder.pop();
        }
    }

    @Override
    public String oauthRefreshToken() {
        // Every getter here works the same way, calling get() on the shared handle at each call,
        // so a value read later can differ from one read earlier if the setting changes in
        // between.
        return VALUES.oauthRefreshToken.get();
    }

    @Override
    public String poToken() {
        return VALUES.poToken.get();
    }

    @Override
    public String visitorData() {
        return VALUES.visitorData.get();
    }

    @Override
    public boolean allowYoutubeSearch() {
        return VALUES.allowYoutubeSearch.get();
    }

    @Override
    public boolean enableYoutube() {
        return VALUES.enableYoutube.get();
    }

    @Override
    public boolean enableSoundCloud() {
        return VALUES.enableSoundCloud.get();
    }

    @Override
    public boolean enableBandcamp() {
        return VALUES.enableBandcamp.get();
    }

    @Override
    public boolean enableVimeo() {
        return VALUES.enableVimeo.get();
    }

    @Override
    public boolean enableTwitch() {
        return VALUES.enableTwitch.get();
    }

    @Override
    public boolean enableHttp() {
        return VALUES.enableHttp.get();
    }

    @Override
    public boolean allowPrivateNetworkHosts() {
        return VALUES.allowPrivateNetworkHosts.get();
    }

    @Override
    public boolean enableLiveInput() {
        return VALUES.enableLiveInput.get();
    }

    @Override
    public boolean enableMediaFolder() {
        return VALUES.enableMediaFolder.get();
    }

    @Override
    public boolean enableVideo() {
        return VALUES.enableVideo.get();
    }

    @Override
    public String ffmpegPath() {
        return VALUES.ffmpegPath.get();
    }

    @Override
    public boolean downloadFfmpeg() {
        return VALUES.downloadFfmpeg.get();
    }

    @Override
    public int maxVideoHeight() {
        return VALUES.maxVideoHeight.get();
    }

    @Override
    public int maxPlaylistTracks() {
        return VALUES.maxPlaylistTracks.get();
    }

    @Override
    public int maxQueueSize() {
        return VALUES.maxQueueSize.get();
    }

    @Override
    public int maxPlayingReceivers() {
        return VALUES.maxPlayingReceivers.get();
    }

    /**
     * The interface default does nothing; this override writes to the real config.
     */
    @Override
    public void setOauthRefreshToken(String token) {
        // The token is stored before the save, so it stays set for this run even if save() throws
        // or is skipped.
        VALUES.oauthRefreshToken.set(token);
        save();
    }

    /**
     * Persists the whole config after a token change.
     */
    private static void save() {
        // A rig session staging the "settings-unsaved" fault skips saving.
        if (RigStaging.fault("settings-unsaved")) return;
        // Configs.save throws a checked IOException, which setOauthRefreshToken cannot declare
        // because the interface method declares none, so it is rethrown unchecked with the cause
        // attached.
        try {
            Configs.save(SPEC);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(
                    "soundstage.aon could not be saved", e);
        }
    }

    /**
     * The three list getters read their handles the same way the scalar ones do.
     */
    @Override
    public List<String> youtubeClients() {
        return VALUES.youtubeClients.get();
    }

    @Override
    public List<String> urlAllowPatterns() {
        return VALUES.urlAllowPatterns.get();
    }

    @Override
    public List<String> urlDenyPatterns() {
        return VALUES.urlDenyPatterns.get();
    }

    /**
     * The live setting behind {@link #maxPlayingReceivers()}.
     */
    static IntSetting maxPlayingReceiversSetting() {
        // Returns the handle itself rather than its value, so code in this package can read later
        // values from it or set it.
        return VALUES.maxPlayingReceivers;
    }

    /**
     * The live setting behind {@link #enableHttp()}.
     */
    static BooleanSetting enableHttpSetting() {
        // The same handle that enableHttpForRigSession sets, returned to code in this package.
        return VALUES.enableHttp;
    }

    /**
     * Turns the HTTP source on for a rig session, through the same setting an
     * operator's config edit sets. Refused outside rig sessions.
     */
    public static void enableHttpForRigSession() {
        // Checked before any change, so outside a rig session the IllegalStateException leaves
        // enableHttp as it was.
        if (!RigStaging.ACTIVE) {
            throw new IllegalStateException("rig sessions only");
        }
        // Unlike setOauthRefreshToken, no save() follows this set.
        VALUES.enableHttp.set(true);
    }

    /**
     * The live setting behind {@link #allowPrivateNetworkHosts()}.
     */
    static BooleanSetting allowPrivateNetworkHostsSetting() {
        // Handle for the setting that governs direct HTTP URLs which resolve to loopback, private
        // or link-local addresses.
        return VALUES.allowPrivateNetworkHosts;
    }
}
