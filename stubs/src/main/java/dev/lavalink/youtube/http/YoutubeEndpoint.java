// Stand-in plumbing for youtube-source's HTTP side: where its lookups go instead of YouTube (a base URL on this machine, from a system property).
package dev.lavalink.youtube.http;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.HttpEntity;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.CloseableHttpResponse;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.HttpUriRequest;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.util.EntityUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The endpoint the stand-in asks instead of YouTube. Its base URL is read from the system property
 * {@value #PROPERTY} on every use, so it can be set after the source is built; unset, nothing is asked.
 * The OAuth endpoint is {@value #OAUTH_PROPERTY}, or {@code oauth/} under the base.
 *
 * <p>Requests to the endpoint, and streams served from its origin (same scheme, host and port), go
 * through this class's own connections: the operator named that endpoint, so it is not screened the way
 * {@code YoutubeAudioSourceManager.getHttpInterfaceManager()} may be.
 */
public final class YoutubeEndpoint implements Closeable {
    /** The base URL of the stand-in endpoint, e.g. {@code http://127.0.0.1:8123/yt/}. */
    public static final String PROPERTY = "youtube.endpoint";
    /** The base URL of the OAuth endpoint; defaults to {@code oauth/} under {@value #PROPERTY}. */
    public static final String OAUTH_PROPERTY = "youtube.oauth.endpoint";
    /** Context attribute (Boolean): whether the client making the request signs in. Set by the callers per client. */
    public static final String OAUTH_ENABLED_ATTRIBUTE = "yt-oauth-enabled-client";
    /** Context attribute (String): an access token to send instead of the handler's own. */
    public static final String OAUTH_TOKEN_ATTRIBUTE = "yt-oauth-token";

    private static final int MAX_ERROR_TEXT = 200;

    private final HttpInterfaceManager connections = HttpClientTools.createCookielessThreadLocalManager();

    /** The configured base URL with a trailing slash, or null when {@value #PROPERTY} is unset or blank. */
    public static URI base() {
        return baseOf(System.getProperty(PROPERTY));
    }

    /** The OAuth base URL with a trailing slash, or null when neither property is set. */
    public static URI oauthBase() {
        URI own = baseOf(System.getProperty(OAUTH_PROPERTY));
        if (own != null) {
            return own;
        }
        URI base = base();
        return base == null ? null : base.resolve("oauth/");
    }

    private static URI baseOf(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String trimmed = text.trim();
        try {
            URI uri = new URI(trimmed.endsWith("/") ? trimmed : trimmed + "/");
            if (uri.getScheme() == null || uri.getHost() == null) {
                throw new IllegalArgumentException("the YouTube endpoint " + trimmed + " is not an absolute http(s) URL");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("the YouTube endpoint " + trimmed + " is not a URL", e);
        }
    }

    /** A path (with query) under the base URL. */
    public URI resolve(String relative) throws IOException {
        URI base = base();
        if (base == null) {
            throw new IOException("no YouTube endpoint is set (system property " + PROPERTY + ")");
        }
        return base.resolve(relative);
    }

    /** Whether the URL is on the endpoint's origin, and so is fetched through {@link #getInterface()}. */
    public boolean serves(URI url) {
        URI base = base();
        if (base == null || url == null || url.getScheme() == null || url.getHost() == null) {
            return false;
        }
        return base.getScheme().equalsIgnoreCase(url.getScheme())
                && base.getHost().toLowerCase(Locale.ROOT).equals(url.getHost().toLowerCase(Locale.ROOT))
                && port(base) == port(url);
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /** A connection to the endpoint; close it when done. */
    public HttpInterface getInterface() {
        return connections.getInterface();
    }

    /**
     * Runs the request and reads the reply as JSON. Null for 404 (the endpoint does not know the
     * thing asked for); any other status but 2xx is an IOException carrying the reply's {@code error}
     * or {@code reason} text when it has one.
     */
    public static JsonBrowser fetchJson(HttpInterface http, HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = http.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (status == 404) {
                return null;
            }
            if (status < 200 || status >= 300) {
                throw new IOException("the YouTube endpoint answered " + status + " to " + request.getURI().getPath()
                        + explanation(body));
            }
            if (body.isBlank()) {
                throw new IOException("the YouTube endpoint answered " + request.getURI().getPath() + " with nothing");
            }
            return JsonBrowser.parse(body);
        }
    }

    private static String explanation(String body) {
        try {
            JsonBrowser json = JsonBrowser.parse(body);
            String text = json.get("error").text();
            if (text == null) {
                text = json.get("reason").text();
            }
            if (text != null) {
                return ": " + text;
            }
        } catch (IOException | RuntimeException notJson) {
            // Fall through to the raw text.
        }
        String raw = body.strip();
        if (raw.isEmpty()) {
            return "";
        }
        return ": " + (raw.length() > MAX_ERROR_TEXT ? raw.substring(0, MAX_ERROR_TEXT) + "…" : raw);
    }

    @Override
    public void close() throws IOException {
        connections.close();
    }
}
