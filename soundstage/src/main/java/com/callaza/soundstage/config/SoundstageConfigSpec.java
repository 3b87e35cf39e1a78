/*
 * Declares the server-wide settings as a common-scope config spec and serves them through
 * SoundstageSettings, which SoundstageConfig exposes statically once an instance is installed. The
 * static initializer runs Values against a fresh builder. Values defines every setting in five
 * sections (general, sources, video, filters and limits), taking defaults from the interface's own
 * default methods, and the built spec is then registered. Getters return the live value on each
 * call. The OAuth refresh token is the only value this class writes, and writing it saves the
 * whole file immediately.
 */
package com.callaza.soundstage.config;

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

/** Server-wide settings, saved in {@code soundstage.aon}. */
public final class SoundstageConfigSpec implements SoundstageSettings {

    /** The mod id passed to {@link Configs#register}, so the mod list finds Soundstage's config screen. */
    private static final String REGISTRATION_ID = "soundstage";

    /**
     * Assigned once in the static block; save() writes this same spec back through Configs.save.
     */
    public static final ConfigSpec SPEC;

    /**
     * Typed handles for every setting, filled in once by the static block.
     */
    private static final Values VALUES;

    /**
     * An anonymous implementation that overrides nothing, so it returns each interface default. It
     * is declared above the static block because static initializers run in source order and
     * Values reads it during construction; below the block it would still be null.
     */
    private static final SoundstageSettings DEFAULTS = new SoundstageSettings() { };

    static {
        // Common scope, unlike the client-scoped appearance spec. Values must define every setting
        // before build() is called, which is why it runs between builder() and build().
        ConfigSpec.Builder builder = ConfigSpec.builder("soundstage", Scope.COMMON);
        VALUES = new Values(builder);
        SPEC = Configs.register(REGISTRATION_ID, builder.build());
    }

    /**
     * One final field per setting, each assigned exactly once, in the same statement that defines
     * the setting on the builder.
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
        final IntSetting maxPicturesEncoding;
        final IntSetting imageDisplaySeconds;
        final StringListSetting urlAllowPatterns;
        final StringListSetting urlDenyPatterns;
        final IntSetting maxPlaylistTracks;
        final IntSetting maxQueueSize;
        final IntSetting maxPlayingReceivers;

        Values(ConfigSpec.Builder builder) {
            // The general section holds the YouTube credentials, the search switch and the client
            // order.
            builder.push("general");
            this.oauthRefreshToken = builder.define("oauthRefreshToken", DEFAULTS.oauthRefreshToken(),
                    "YouTube OAuth Refresh Token");
            // Marked secret right after it is defined; poToken and visitorData below are handled
            // the same way.
            oauthRefreshToken.secret();
            this.poToken = builder.define("poToken", DEFAULTS.poToken(),
                    "YouTube PO Token");
            poToken.secret();
            this.visitorData = builder.define("visitorData", DEFAULTS.visitorData(),
                    "YouTube Visitor Data");
            visitorData.secret();
            this.allowYoutubeSearch = builder.define("allowYoutubeSearch", DEFAULTS.allowYoutubeSearch(),
                    "Allow YouTube Search");
            // A list setting whose default order comes from DEFAULTS.youtubeClients().
            this.youtubeClients = builder.defineList("youtubeClients", DEFAULTS.youtubeClients(),
                    "Which YouTube clients to try, in order, by youtube-source class name.",
                    "YouTube periodically breaks one client or another, and a different order is the",
                    "usual fix. An unknown name is skipped with a warning.",
                    "The Tv client is appended automatically when an OAuth token is configured.");
            builder.pop();

            // One on/off switch per source. Each switch is read by the matching getter below and
            // forwarded unchanged by SoundstageConfig.
            builder.push("sources", "Which audio sources players are allowed to load from.");
            this.enableYoutube = builder.define("enableYoutube", DEFAULTS.enableYoutube(),
                    "Allow YouTube links");
            this.enableSoundCloud = builder.define("enableSoundCloud", DEFAULTS.enableSoundCloud(),
                    "Allow SoundCloud links");
            this.enableBandcamp = builder.define("enableBandcamp", DEFAULTS.enableBandcamp(),
                    "Allow Bandcamp links");
            this.enableVimeo = builder.define("enableVimeo", DEFAULTS.enableVimeo(),
                    "Allow Vimeo links");
            this.enableTwitch = builder.define("enableTwitch", DEFAULTS.enableTwitch(),
                    "Allow Twitch stream links");
            this.enableHttp = builder.define("enableHttp", DEFAULTS.enableHttp(),
                    "Allow arbitrary direct HTTP(S) media URLs.",
                    "OFF by default, and the only source that is. Every other source resolves through a",
                    "known platform's API; this one makes the SERVER fetch whatever URL a player types,",
                    "which can be used to probe hosts only the server can reach (other containers, the",
                    "local network, cloud metadata endpoints). Enable only on a trusted player base, and",
                    "preferably alongside urlAllowPatterns.");
            this.allowPrivateNetworkHosts = builder.define("allowPrivateNetworkHosts", DEFAULTS.allowPrivateNetworkHosts(),
                    "Permit direct HTTP URLs that resolve to loopback, private, or link-local addresses,",
                    "for operators only: other players are always refused, including through redirects",
                    "and playlists. Only consulted when enableHttp is true. Leave false unless you are",
                    "deliberately streaming from another machine on the same LAN.");
            // Its getter is forwarded by SoundstageConfig.enableLiveInput(); the interface default
            // is true.
            this.enableLiveInput = builder.define("enableLiveInput", DEFAULTS.enableLiveInput(),
                    "Allow players to share audio from their own computer through a receiver: an input",
                    "device on their machine, such as a virtual audio cable an app plays into. A share",
                    "is refused by a receiver's lock and counts toward maxPlayingReceivers like any track.");
            this.enableMediaFolder = builder.define("enableMediaFolder", DEFAULTS.enableMediaFolder(),
                    "Allow media:<name> to play a file from the soundstage-media folder in the server's",
                    "directory (in singleplayer, the game directory). A player names a file directly in",
                    "that folder and nothing else: no paths, no subfolders, no hidden files.");
            builder.pop();

            // The video section: the on/off switch, where ffmpeg comes from, and the picture and
            // slideshow limits.
            builder.push("video", "How the server makes video for screens.");
            this.enableVideo = builder.define("enableVideo", DEFAULTS.enableVideo(),
                    "Whether screens show video. On by default. Off, a display shows what is playing",
                    "instead of a picture; the sound is the same either way.");
            // The default text "ffmpeg" comes from the interface; the downloadFfmpeg description
            // below refers to exactly this value.
            this.ffmpegPath = builder.define("ffmpegPath", DEFAULTS.ffmpegPath(),
                    "The ffmpeg program: a name on the PATH, or a full path. ffprobe is looked for beside it,",
                    "then on the PATH. Optional: without it, media files play with sound only.");
            this.downloadFfmpeg = builder.define("downloadFfmpeg", DEFAULTS.downloadFfmpeg(),
                    "Let Soundstage download ffmpeg when this server has none: a GPL build from",
                    "github.com/BtbN/FFmpeg-Builds (tens of megabytes), checked against the SHA-256",
                    "this version of Soundstage carries, test-run, and kept in the soundstage-ffmpeg",
                    "folder in the server's directory. It is only used while ffmpegPath is \"ffmpeg\"",
                    "and no ffmpeg runs from the PATH. Linux (x64, arm64, glibc) and Windows (x64,",
                    "arm64); not macOS. OFF by default: turning it on means this server downloads and",
                    "runs a program from the internet.");
            // Bounded to 144–1080. The interface default of 1080 sits at the top of the range, so
            // out of the box no larger picture can be configured.
            this.maxVideoHeight = builder.defineInRange("maxVideoHeight", DEFAULTS.maxVideoHeight(), 144, 1080,
                    "Largest picture sent to screens, as the height of a 16:9 picture; a wider or",
                    "narrower one may have as many pixels. Every client decodes it on its own processor,",
                    "so larger costs every viewer more.");
            // Bounded to 0–1024, with an interface default of 0. Because 0 lies inside the range,
            // the value the description calls no fixed cap is valid.
            this.maxPicturesEncoding = builder.defineInRange("maxPicturesEncoding", DEFAULTS.maxPicturesEncoding(),
                            0, 1024,
                            "Most receivers showing video at once. 0, the default, lets the server start another",
                            "whenever it has room. A receiver waiting its turn plays the sound, and its displays",
                            "show what is playing until its picture can start.");
            // From 1 to 86,400 seconds, which is at most one day; the interface default is 10
            // seconds.
            this.imageDisplaySeconds = builder.defineInRange("imageDisplaySeconds", DEFAULTS.imageDisplaySeconds(),
                    1, 86_400,
                    "How long a PNG or JPEG shows on displays before the receiver moves on, when",
                    "something is queued after it; a queue of images on loop is a slideshow. An image",
                    "alone in the queue stays until it is skipped, stopped or replaced.");
            builder.pop();

            // These two lists are what SoundstageConfig hands to UrlPolicy.of when it compiles its
            // cached filter.
            builder.push("filters",
                    "Regex filters applied to the requested URL before it is resolved.",
                    "If allow is non-empty a URL must match at least one entry to be accepted, and deny",
                    "is not consulted. If allow is empty, any URL is accepted unless it matches deny.",
                    "Patterns are matched against the whole URL, case-insensitively.");
            // The example is written as a Java string literal, so each pair of backslashes in the
            // source prints as one; the comment text shows two backslashes before each dot.
            this.urlAllowPatterns = builder.defineList("urlAllowPatterns", DEFAULTS.urlAllowPatterns(),
                    "Example: [\"^https://(www\\\\.)?youtube\\\\.com/.*\"]");
            this.urlDenyPatterns = builder.defineList("urlDenyPatterns", DEFAULTS.urlDenyPatterns(),
                    "Example: [\".*\\\\.exe$\"]");
            builder.pop();

            builder.push("limits", "Bounds on queues, and on how many receivers may play at once.");
            // A watch URL with "&list=" or a search result queues only the track the
            // player selected; this bounds what a genuine playlist may add.
            this.maxPlaylistTracks = builder.defineInRange("maxPlaylistTracks",
                    DEFAULTS.maxPlaylistTracks(), 1, 1000,
                    "Most tracks one playlist link may enqueue. A watch URL carrying '&list=' or a search",
                    "result queues only the track the player actually selected, so this applies to genuine",
                    "playlist links.");
            // Bounded to 1–10,000, with an interface default of 100; a minimum of 1 means a
            // receiver can always hold at least one queued track.
            this.maxQueueSize = builder.defineInRange("maxQueueSize",
                    DEFAULTS.maxQueueSize(), 1, 10_000,
                    "Most tracks a single receiver may hold queued at once.");
            // Bounded to 0–1024, with an interface default of 16. The lower bound is 0 rather than
            // 1 so that the no-limit value the description names passes the range check.
            this.maxPlayingReceivers = builder.defineInRange("maxPlayingReceivers",
                    DEFAULTS.maxPlayingReceivers(), 0, 1024,
                    "Most receivers and party boxes that may play at once on this server; 0 means no limit.",
                    "Each one playing decodes, encodes and streams audio to everyone nearby, and fetches from",
                    "its source. A player asked to start one beyond this is told to stop another first.");
            // Closes the limits section, the last one Values defines.
            builder.pop();
        }
    }

    /**
     * Each getter reads its setting handle on every call; this class caches nothing, so a value is
     * only as current as the handle.
     */
    @Override public String oauthRefreshToken() { return VALUES.oauthRefreshToken.get(); }
    @Override public String poToken() { return VALUES.poToken.get(); }
    @Override public String visitorData() { return VALUES.visitorData.get(); }
    @Override public boolean allowYoutubeSearch() { return VALUES.allowYoutubeSearch.get(); }

    @Override public boolean enableYoutube() { return VALUES.enableYoutube.get(); }
    @Override public boolean enableSoundCloud() { return VALUES.enableSoundCloud.get(); }
    @Override public boolean enableBandcamp() { return VALUES.enableBandcamp.get(); }
    @Override public boolean enableVimeo() { return VALUES.enableVimeo.get(); }
    @Override public boolean enableTwitch() { return VALUES.enableTwitch.get(); }
    @Override public boolean enableHttp() { return VALUES.enableHttp.get(); }
    /**
     * Read by SoundstageConfig.allowPrivateNetworkHosts(); its description says it matters only
     * while enableHttp is true.
     */
    @Override public boolean allowPrivateNetworkHosts() { return VALUES.allowPrivateNetworkHosts.get(); }
    @Override public boolean enableLiveInput() { return VALUES.enableLiveInput.get(); }
    @Override public boolean enableMediaFolder() { return VALUES.enableMediaFolder.get(); }
    @Override public boolean enableVideo() { return VALUES.enableVideo.get(); }
    @Override public String ffmpegPath() { return VALUES.ffmpegPath.get(); }
    @Override public boolean downloadFfmpeg() { return VALUES.downloadFfmpeg.get(); }
    /**
     * The three video limits return the stored int as is; their ranges were set when each setting
     * was defined.
     */
    @Override public int maxVideoHeight() { return VALUES.maxVideoHeight.get(); }
    @Override public int maxPicturesEncoding() { return VALUES.maxPicturesEncoding.get(); }
    @Override public int imageDisplaySeconds() { return VALUES.imageDisplaySeconds.get(); }

    /**
     * The limits reach callers through SoundstageConfig's maxPlaylistTracks, maxQueueSize and
     * maxPlayingReceivers.
     */
    @Override public int maxPlaylistTracks() { return VALUES.maxPlaylistTracks.get(); }
    @Override public int maxQueueSize() { return VALUES.maxQueueSize.get(); }
    @Override public int maxPlayingReceivers() { return VALUES.maxPlayingReceivers.get(); }

    /**
     * The only setter in this class, reached through SoundstageConfig.setOauthRefreshToken. The
     * token is stored and the whole file is saved at once, so a failed write throws
     * UncheckedIOException back to whoever stored the token.
     */
    @Override
    public void setOauthRefreshToken(String token) {
        VALUES.oauthRefreshToken.set(token);
        save();
    }

    /**
     * Wraps the checked IOException in an UncheckedIOException whose message names the file, as
     * the appearance spec does for its own file.
     */
    private static void save() {
        try {
            Configs.save(SPEC);
        } catch (IOException e) {
            throw new UncheckedIOException("soundstage.aon could not be saved", e);
        }
    }
    /**
     * The list getters return whatever the setting's get() yields. SoundstageConfig compares the
     * two pattern lists by reference to decide when to recompile its URL policy.
     */
    @Override public List<String> youtubeClients() { return VALUES.youtubeClients.get(); }
    @Override public List<String> urlAllowPatterns() { return VALUES.urlAllowPatterns.get(); }
    @Override public List<String> urlDenyPatterns() { return VALUES.urlDenyPatterns.get(); }
}
