// Stand-in for youtube-source's YoutubeAudioSourceManager: answers YouTube links and searches by asking an endpoint on this machine (system property youtube.endpoint) instead of YouTube.
/*
 * THE STAND-IN ENDPOINT PROTOCOL
 *
 * Settings (Java system properties, read on every use):
 *   youtube.endpoint        base URL of the endpoint, e.g. http://127.0.0.1:8123/yt/ . Unset or blank: the
 *                           source still claims YouTube links and searches, loads nothing, and fails them with
 *                           a message naming this property.
 *   youtube.oauth.endpoint  base URL of the OAuth endpoint; default: <youtube.endpoint>/oauth/ .
 *
 * Every answer is JSON (UTF-8). 404 means "not known here"; any other status but 2xx is a failure, whose
 * {"error": "..."} or {"reason": "..."} text is shown. Relative URLs in answers are resolved against
 * youtube.endpoint. Streams on the endpoint's own origin are fetched through the stand-in's own
 * connections; streams elsewhere through getHttpInterfaceManager().
 *
 * GET <base>/video?id=<videoId>&client=<client identifier>
 *   Sent with "Authorization: Bearer <access token>" by clients that sign in (Tv), when a token is held.
 *   200 -> { "id": "abc",                         optional, defaults to the id asked for
 *            "title": "...", "author": "...",
 *            "lengthMs": 215000,                  absent or "live": true -> unknown length
 *            "live": false,
 *            "thumbnail": "http://...",           optional artwork URL
 *            "status": "OK",                      OK | LOGIN_REQUIRED | UNPLAYABLE (default OK; other text = UNPLAYABLE)
 *            "reason": "...",                     shown when status is not OK
 *            "formats": [                         the streams; each needs url and mimeType
 *              { "url": "media/abc.m4a", "mimeType": "audio/mp4; codecs=\"mp4a.40.2\"", "itag": 140,
 *                "bitrate": 128000, "audioChannels": 2,
 *                "audioTrack": { "id": "en.4", "name": "English (original)", "default": true } },   optional
 *              { "url": "media/abc-720.mp4", "mimeType": "video/mp4; codecs=\"avc1.4d401f\"", "itag": 136,
 *                "bitrate": 2000000, "height": 720 } ],
 *            "captions": [                        optional
 *              { "url": "...", "language": "en", "name": "English", "auto": false } ] }
 *   Sound plays from the best "audio/..." format (the default audio track, stereo or fewer, highest
 *   bitrate); a video with none has its formats tried whole. Soundstage picks pictures by itag from
 *   YouTube's DASH picture itags (e.g. 134 = 360p H.264, 136 = 720p), so pictures should use those itags.
 *   Soundstage reads an audio track's language from the stream URL's xtags parameter
 *   (e.g. ?xtags=acont%3Doriginal%3Alang%3Den).
 *
 * GET <base>/search?q=<query>&client=<client identifier>       (for "ytsearch:<query>" and "ytmsearch:<query>")
 *   200 -> { "results": [ { "id": "abc", "title": "...", "author": "...", "lengthMs": 215000,
 *                           "live": false, "thumbnail": "..." } ] }
 *   No results: an empty list (or 404).
 *
 * POST <oauth>/device/code   body {"scope": "youtube"}
 *   200 -> { "device_code": "...", "user_code": "ABCD-EFGH", "verification_url": "http://...",
 *            "interval": 5, "expires_in": 1800 }
 * POST <oauth>/token         body {"grant_type": "refresh_token", "refresh_token": "..."}
 *   200 -> { "access_token": "...", "expires_in": 3600, "token_type": "Bearer" }   or {"error": "..."}
 *   A compatible endpoint also answers the device grant soundstage's /soundstage oauth polls with,
 *   body {"grant_type": "http://oauth.net/grant_type/device/1.0", "code": "<device_code>", ...}:
 *   { "refresh_token": "...", "access_token": "...", "expires_in": 3600 }, or
 *   { "error": "authorization_pending" | "slow_down" | "expired_token" | "access_denied" }.
 */
package dev.lavalink.youtube;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.tools.http.HttpContextFilter;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.HttpResponse;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.HttpUriRequest;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.protocol.HttpClientContext;
import dev.lavalink.youtube.cipher.CipherManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.http.YoutubeEndpoint;
import dev.lavalink.youtube.http.YoutubeOauth2Handler;
import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The YouTube source. It claims {@code ytsearch:}/{@code ytmsearch:} searches and links to a video on
 * youtube.com (watch?v=, /shorts/, /embed/, /live/; www., m. and music. hosts), youtube-nocookie.com
 * and youtu.be, asks its clients in order, and answers with the first client's result.
 */
public class YoutubeAudioSourceManager implements AudioSourceManager {
    private static final Logger log = LoggerFactory.getLogger(YoutubeAudioSourceManager.class);
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final String[] SEARCH_PREFIXES = {"ytsearch:", "ytmsearch:"};

    private final boolean allowSearch;
    private final Client[] clients;
    private final HttpInterfaceManager httpInterfaceManager;
    private final YoutubeEndpoint endpoint = new YoutubeEndpoint();
    private final YoutubeOauth2Handler oauth2Handler = new YoutubeOauth2Handler();
    private final CipherManager cipherManager = new CipherManager();

    public YoutubeAudioSourceManager(boolean allowSearch, Client... clients) {
        this.allowSearch = allowSearch;
        this.clients = clients == null ? new Client[0] : clients.clone();
        this.httpInterfaceManager = HttpClientTools.createDefaultThreadLocalManager();
        // The OAuth attributes a caller sets on an interface's context last for that use only.
        this.httpInterfaceManager.setHttpContextFilter(new HttpContextFilter() {
            @Override
            public void onContextOpen(HttpClientContext context) {
            }

            @Override
            public void onContextClose(HttpClientContext context) {
                context.removeAttribute(YoutubeEndpoint.OAUTH_ENABLED_ATTRIBUTE);
                context.removeAttribute(YoutubeEndpoint.OAUTH_TOKEN_ATTRIBUTE);
            }

            @Override
            public void onRequest(HttpClientContext context, HttpUriRequest request, boolean isRepetition) {
            }

            @Override
            public boolean onRequestResponse(HttpClientContext context, HttpUriRequest request, HttpResponse response) {
                return false;
            }

            @Override
            public boolean onRequestException(HttpClientContext context, HttpUriRequest request, Throwable error) {
                return false;
            }
        });
        if (System.getProperty(YoutubeEndpoint.PROPERTY) == null) {
            log.warn("Stand-in YouTube source: the system property {} is not set, so YouTube links and searches load nothing.",
                    YoutubeEndpoint.PROPERTY);
        }
    }

    @Override
    public String getSourceName() {
        return "youtube";
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String identifier = reference.identifier;
        if (identifier == null) {
            return null;
        }
        String query = searchQuery(identifier);
        String videoId = query == null ? videoId(identifier) : null;
        if (query == null && videoId == null) {
            return null;
        }
        if (query != null && !allowSearch) {
            throw new FriendlyException("YouTube search is turned off on this source.", FriendlyException.Severity.COMMON, null);
        }
        URI base;
        try {
            base = YoutubeEndpoint.base();
        } catch (IllegalArgumentException e) {
            throw new FriendlyException("YouTube can't be reached: " + e.getMessage(), FriendlyException.Severity.COMMON, e);
        }
        if (base == null) {
            throw new FriendlyException("YouTube can't be reached from here, and no stand-in endpoint is set (system property "
                    + YoutubeEndpoint.PROPERTY + "), so nothing was loaded.", FriendlyException.Severity.COMMON, null);
        }
        if (clients.length == 0) {
            throw new FriendlyException("This YouTube source has no clients to load with.", FriendlyException.Severity.COMMON, null);
        }

        List<String> failures = new ArrayList<>();
        Throwable lastCause = null;
        boolean friendly = true;
        try (HttpInterface http = getInterface()) {
            for (Client client : clients) {
                http.getContext().setAttribute(YoutubeEndpoint.OAUTH_ENABLED_ATTRIBUTE, client.supportsOAuth());
                try {
                    AudioItem item = query != null
                            ? client.loadSearch(this, http, query)
                            : client.loadVideo(this, http, videoId);
                    if (item != null) {
                        return item;
                    }
                } catch (CannotBeLoaded e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    failures.add(client.getIdentifier() + ": " + cause.getMessage());
                    lastCause = cause;
                } catch (IOException | RuntimeException e) {
                    failures.add(client.getIdentifier() + ": " + e.getMessage());
                    lastCause = e;
                    friendly = false;
                }
            }
        } catch (IOException closing) {
            log.debug("Closing the HTTP interface failed", closing);
        }
        if (failures.isEmpty()) {
            return AudioReference.NO_TRACK;
        }
        throw new FriendlyException("All clients failed to load the item: " + String.join("; ", failures),
                friendly ? FriendlyException.Severity.COMMON : FriendlyException.Severity.SUSPICIOUS, lastCause);
    }

    /** The search text after a search prefix, or null. */
    private static String searchQuery(String identifier) {
        for (String prefix : SEARCH_PREFIXES) {
            if (identifier.startsWith(prefix)) {
                String query = identifier.substring(prefix.length()).trim();
                return query.isEmpty() ? null : query;
            }
        }
        return null;
    }

    /** The video id of a YouTube video link, or null for anything else. */
    static String videoId(String identifier) {
        String text = identifier.trim();
        if (!text.contains("://")) {
            text = "https://" + text;
        }
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            return null;
        }
        if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            return null;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (String prefix : new String[] {"www.", "m.", "music."}) {
            if (host.startsWith(prefix)) {
                host = host.substring(prefix.length());
                break;
            }
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String[] segments = path.replaceFirst("^/+", "").split("/");
        String id = null;
        if (host.equals("youtu.be")) {
            id = segments[0];
        } else if (host.equals("youtube.com") || host.equals("youtube-nocookie.com")) {
            if (segments[0].equals("watch")) {
                id = queryParameter(uri.getRawQuery(), "v");
            } else if (segments.length > 1 && (segments[0].equals("shorts") || segments[0].equals("embed") || segments[0].equals("live"))) {
                id = segments[1];
            }
        }
        return id != null && VIDEO_ID.matcher(id).matches() ? id : null;
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A track of this source for the info (built by every load and search; subclasses build their own kind). */
    public YoutubeAudioTrack buildAudioTrack(AudioTrackInfo trackInfo) {
        return new YoutubeAudioTrack(trackInfo, this);
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return true;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) throws IOException {
        // The track info alone rebuilds the track.
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        return buildAudioTrack(trackInfo);
    }

    /** The clients in the order they are tried. */
    public Client[] getClients() {
        return clients.clone();
    }

    /** The connections for YouTube traffic off the endpoint's origin; callers may configure or screen them. */
    public HttpInterfaceManager getHttpInterfaceManager() {
        return httpInterfaceManager;
    }

    /** A connection from {@link #getHttpInterfaceManager()}; close it when done. */
    public HttpInterface getInterface() {
        return httpInterfaceManager.getInterface();
    }

    /** Where this source's lookups go (stand-in plumbing). */
    public YoutubeEndpoint getEndpoint() {
        return endpoint;
    }

    public CipherManager getCipherManager() {
        return cipherManager;
    }

    public YoutubeOauth2Handler getOauth2Handler() {
        return oauth2Handler;
    }

    /**
     * Signs the OAuth clients in with this refresh token (null or empty: signed out). With
     * {@code skipInitialization} the token is traded for an access token only when first needed.
     */
    public void useOauth2(String refreshToken, boolean skipInitialization) {
        oauth2Handler.setRefreshToken(refreshToken, skipInitialization);
    }

    @Override
    public void shutdown() {
        oauth2Handler.shutdown();
        try {
            endpoint.close();
        } catch (IOException e) {
            log.debug("Closing the endpoint connections failed", e);
        }
        try {
            httpInterfaceManager.close();
        } catch (IOException e) {
            log.debug("Closing the HTTP connections failed", e);
        }
    }
}
