/*
 * Builds a lavaplayer player manager with a fixed 48 kHz stereo PCM output and registers audio
 * sources in a set order. Caller-supplied sources come first, then YouTube, SoundCloud, Bandcamp,
 * Vimeo, Twitch and two HTTP sources, each gated by its settings toggle. The create overloads only
 * fill in default factories, so the YouTube, Twitch and HTTP constructors can be swapped. YouTube
 * setup resolves configured client names reflectively, adds the TV client when a refresh token is
 * set, and applies optional OAuth and token settings. Its connections go through the screened
 * setup, as publicOnly does for the other platform sources.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.vimeo.VimeoAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpConfigurable;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.DnsResolver;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.conn.SystemDefaultDnsResolver;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.IosWithThumbnail;
import dev.lavalink.youtube.clients.Tv;
import dev.lavalink.youtube.clients.Web;
import dev.lavalink.youtube.clients.skeleton.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Assembles the player manager's audio sources from settings-driven defaults. */
public final class AudioSourceRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /**
     * This prefix is used to build client class names; it is taken from the Tv class so it matches
     * the client package present on the classpath.
     */
    private static final String CLIENT_PACKAGE = Tv.class.getPackageName() + '.';
    /** Config names may carry the upstream client package; it is mapped onto the bundled one. */
    private static final String CONFIG_CLIENT_PACKAGE =
            String.join(".", "dev", "lavalink", "youtube", "clients") + '.';

    private AudioSourceRegistry() {
    }

    /** The assembled player manager and the YouTube source, or null when YouTube is disabled. */
    public record Result(AudioPlayerManager playerManager, YoutubeAudioSourceManager youtubeSource) {
    }

    /**
     * Lets callers supply how the YouTube source is built from the search flag and the resolved
     * clients; the default is the YoutubeAudioSourceManager constructor.
     */
    @FunctionalInterface public interface YoutubeSourceFactory {
        YoutubeAudioSourceManager create(boolean allowSearch, Client[] clients);
    }

    /**
     * Builds an HTTP source from the direct-link flag and the DNS resolver it must use.
     */
    @FunctionalInterface public interface HttpSourceFactory {
        ScreenedHttpSource create(boolean allowDirectLinks, DnsResolver resolver);
    }

    public static Result create(AudioSourceSettings settings) {
        return create(settings, List.of());
    }

    /** Registers the given sources ahead of the built-in ones. */
    public static Result create(AudioSourceSettings settings,
                                List<? extends AudioSourceManager> first) {
        return create(settings, first, YoutubeAudioSourceManager::new);
    }

    public static Result create(AudioSourceSettings settings,
                                    List<? extends AudioSourceManager> first,
                                    YoutubeSourceFactory youtubeFactory) {
        return create(settings, first, youtubeFactory,
                TwitchStreamAudioSourceManager::new, ScreenedHttpSource::new);
    }

    /**
     * Every other overload delegates to this full form. The order of the registerSourceManager
     * calls below is the order in which sources are registered.
     */
    public static Result create(AudioSourceSettings settings,
                                List<? extends AudioSourceManager> first,
                                YoutubeSourceFactory youtubeFactory,
                                Supplier<? extends TwitchStreamAudioSourceManager> twitchFactory,
                                HttpSourceFactory httpFactory) {
        DefaultAudioPlayerManager manager = new DefaultAudioPlayerManager();
        for (AudioSourceManager source : first) {
            manager.registerSourceManager(source);
        }
        // Two channels at 48000 Hz in 960-sample chunks, which is 20 ms per chunk, big-endian.
        manager.getConfiguration().setOutputFormat(
                new Pcm16AudioDataFormat(2, 48_000, 960, true));

        YoutubeAudioSourceManager youtube = settings.enableYoutube()
                ? registerYoutube(manager, settings, youtubeFactory) : null;
        if (settings.enableSoundCloud()) {
            manager.registerSourceManager(publicOnly(SoundCloudAudioSourceManager.createDefault()));
        }
        if (settings.enableBandcamp()) {
            manager.registerSourceManager(publicOnly(new BandcampHostSource()));
        }
        if (settings.enableVimeo()) {
            manager.registerSourceManager(publicOnly(new VimeoAudioSourceManager()));
        }
        if (settings.enableTwitch()) {
            manager.registerSourceManager(publicOnly(twitchFactory.get()));
        }
        // HTTP adds two sources. The first allows direct links and resolves hosts through a
        // resolver that accepts an address only when private hosts are allowed or the address is
        // publicly routable. The second disallows direct links and uses the public-only resolver.
        if (settings.enableHttp()) {
            manager.registerSourceManager(httpFactory.create(true, new ScreenedDnsResolver(
                    SystemDefaultDnsResolver.INSTANCE, address ->
                    settings.allowPrivateNetworkHosts() || UrlPolicy.isPubliclyRoutable(address))));
            manager.registerSourceManager(httpFactory.create(
                    false, ScreenedDnsResolver.publicOnly()));
        }
        return new Result(manager, youtube);
    }

    private static YoutubeAudioSourceManager registerYoutube(AudioPlayerManager manager,
                                                             AudioSourceSettings settings,
                                                             YoutubeSourceFactory factory) {
        // A null token is treated as empty, which means no OAuth and no added TV client.
        String refreshToken = Objects.requireNonNullElse(settings.oauthRefreshToken(), "");
        List<String> requested = settings.youtubeClients();
        // A null or empty list falls back to the default rotation rather than leaving YouTube
        // without clients.
        if (requested == null || requested.isEmpty()) {
            requested = AudioSourceSettings.DEFAULT_YOUTUBE_CLIENTS;
        }
        List<Client> clients = resolveClients(requested);
        // A refresh token needs the TV client in the rotation; it is appended
        // after the configured clients.
        if (!refreshToken.isEmpty()) {
            clients.add(new Tv());
        }
        if (clients.isEmpty()) {
            // An empty client rotation constructs fine but fails every resolve;
            // only YouTube is lost, the other sources are still registered.
            LOGGER.error("Soundstage: YouTube is enabled but not one client in {} could be "
                    + "resolved against this youtube-source — YouTube playback will not work. "
                    + "Check the youtubeClients config value for typos.", requested);
        }

        // The array keeps the configured client order, with the TV client last when it was added.
        YoutubeAudioSourceManager youtube =
                factory.create(settings.allowYoutubeSearch(), clients.toArray(new Client[0]));
        if (!refreshToken.isEmpty()) {
            youtube.useOauth2(refreshToken, true);
        }
        // Both tokens or neither.
        String poToken = Objects.requireNonNullElse(settings.poToken(), "");
        String visitorData = Objects.requireNonNullElse(settings.visitorData(), "");
        // Setting only one of the two values does nothing.
        if (!poToken.isEmpty() && !visitorData.isEmpty()) {
            Web.setPoTokenAndVisitorData(poToken, visitorData);
        }
        // Route YouTube connections through the screened connection setup.
        youtube.getHttpInterfaceManager().configureBuilder(builder ->
                ScreenedConnections.install(builder,
                        ScreenedDnsResolver.platform(youtube.getSourceName())));
        // The YouTube source is registered only after all its configuration above, so the manager
        // never holds a half-configured one.
        manager.registerSourceManager(youtube);
        return youtube;
    }

    /**
     * Installs the screened connection setup, keyed by the source's own name, on any
     * HTTP-configurable source. It returns the same instance so the source can be registered
     * inline.
     */
    static <T extends AudioSourceManager & HttpConfigurable> T publicOnly(T source) {
        source.configureBuilder(builder -> ScreenedConnections.install(builder,
                ScreenedDnsResolver.platform(source.getSourceName())));
        return source;
    }

    /** Resolves simple names against the youtube-source client package; unresolvable names are skipped with a warning. */
    static List<Client> resolveClients(List<String> names) {
        List<Client> clients = new ArrayList<>();
        for (String name : names) {
            // There are three cases. A name starting with the config prefix has that prefix
            // swapped for CLIENT_PACKAGE, any other dotted name is used as is, and a plain name
            // such as Tv becomes CLIENT_PACKAGE followed by Tv.
            String className = name.startsWith(CONFIG_CLIENT_PACKAGE)
                    ? CLIENT_PACKAGE + name.substring(CONFIG_CLIENT_PACKAGE.length())
                    : name.contains(".") ? name : CLIENT_PACKAGE + name;
            try {
                // The class needs a no-argument constructor; a class without one lands in the
                // catch below and is skipped.
                Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                // Only an exact class match is replaced, so subclasses are kept as they are; the
                // plain iOS client is swapped for the compatible subclass with caption caching and
                // the fallback search parser.
                if (instance.getClass() == IosWithThumbnail.class) {
                    instance = new CompatibleIosWithThumbnail();
                }
                // A class that loads but is not a Client is logged and left out.
                if (instance instanceof Client client) {
                    clients.add(client);
                } else {
                    LOGGER.warn("Soundstage: '{}' is not a youtube-source client — skipping.", name);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // A client that fails to link is skipped like a missing one.
                LOGGER.warn("Soundstage: YouTube client '{}' is not available in this "
                        + "youtube-source ({}) — skipping.", name, e.toString());
            }
        }
        return clients;
    }
}
