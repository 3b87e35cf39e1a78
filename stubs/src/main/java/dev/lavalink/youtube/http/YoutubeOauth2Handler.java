// Stand-in for youtube-source's YoutubeOauth2Handler: the device-code sign-in and token refresh, against an OAuth endpoint on this machine (never a real sign-in service).
package dev.lavalink.youtube.http;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.HttpPost;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.entity.ContentType;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.entity.StringEntity;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the refresh token given through {@code useOauth2}, trades it for access tokens at the OAuth
 * endpoint ({@link YoutubeEndpoint#oauthBase()}) and starts device-code sign-ins there. The protocol is
 * in the comment at the top of {@code YoutubeAudioSourceManager}.
 */
public class YoutubeOauth2Handler {
    private static final Logger log = LoggerFactory.getLogger(YoutubeOauth2Handler.class);
    /** Refresh this long before the access token runs out. */
    private static final long EXPIRY_MARGIN_MILLIS = 60_000L;
    private static final long DEFAULT_LIFETIME_SECONDS = 3600L;

    private final HttpInterfaceManager connections = HttpClientTools.createCookielessThreadLocalManager();

    private volatile String refreshToken;
    private volatile String accessToken;
    private volatile long expiresAtMillis;

    /**
     * Starts a device-code sign-in: the reply carries {@code device_code}, {@code user_code},
     * {@code verification_url}, {@code interval} (seconds) and {@code expires_in} (seconds).
     */
    public JsonBrowser fetchDeviceCode() throws IOException {
        JsonBrowser body = JsonBrowser.newMap();
        body.put("scope", "youtube");
        JsonBrowser reply = post("device/code", body);
        if (reply.get("device_code").isNull() || reply.get("user_code").isNull() || reply.get("verification_url").isNull()) {
            throw new IOException("the OAuth endpoint's device code reply lacks device_code, user_code or verification_url");
        }
        log.info("Stand-in YouTube OAuth: device code issued; enter {} at {}", reply.get("user_code").text(),
                reply.get("verification_url").text());
        return reply;
    }

    /** Whether an access token is held that has not run out. */
    public boolean hasAccessToken() {
        return accessToken != null && System.currentTimeMillis() < expiresAtMillis;
    }

    /**
     * Keeps the refresh token. Null or empty forgets it and any access token. With
     * {@code skipInitialization} the token is only traded for an access token when a request needs one;
     * without, it is traded now (a failure is logged, not thrown).
     */
    public void setRefreshToken(String refreshToken, boolean skipInitialization) {
        boolean empty = refreshToken == null || refreshToken.isEmpty();
        synchronized (this) {
            this.refreshToken = empty ? null : refreshToken;
            this.accessToken = null;
            this.expiresAtMillis = 0L;
        }
        if (!empty && !skipInitialization) {
            try {
                refreshAccessToken();
            } catch (IOException e) {
                log.warn("Stand-in YouTube OAuth: the refresh token could not be traded for an access token: {}", e.getMessage());
            }
        }
    }

    /**
     * The access token to send, refreshed first when it has run out; null when no refresh token is
     * held. A failed refresh throws.
     */
    public String accessToken() throws IOException {
        if (refreshToken == null) {
            return null;
        }
        if (accessToken != null && System.currentTimeMillis() < expiresAtMillis - EXPIRY_MARGIN_MILLIS) {
            return accessToken;
        }
        return refreshAccessToken();
    }

    private synchronized String refreshAccessToken() throws IOException {
        String held = refreshToken;
        if (held == null) {
            return null;
        }
        JsonBrowser body = JsonBrowser.newMap();
        body.put("grant_type", "refresh_token");
        body.put("refresh_token", held);
        JsonBrowser reply = post("token", body);
        if (!reply.get("error").isNull()) {
            throw new IOException("the OAuth endpoint refused the refresh token: " + reply.get("error").text());
        }
        String token = reply.get("access_token").text();
        if (token == null || token.isEmpty()) {
            throw new IOException("the OAuth endpoint's token reply has no access_token");
        }
        long lifetime = reply.get("expires_in").asLong(DEFAULT_LIFETIME_SECONDS);
        accessToken = token;
        expiresAtMillis = System.currentTimeMillis() + lifetime * 1000L;
        log.debug("Stand-in YouTube OAuth: access token refreshed, good for {} s", lifetime);
        return token;
    }

    private JsonBrowser post(String path, JsonBrowser body) throws IOException {
        URI base = YoutubeEndpoint.oauthBase();
        if (base == null) {
            throw new IOException("no YouTube OAuth endpoint is set (system property " + YoutubeEndpoint.OAUTH_PROPERTY
                    + ", or " + YoutubeEndpoint.PROPERTY + ")");
        }
        HttpPost request = new HttpPost(base.resolve(path));
        request.setHeader("Accept", "application/json");
        request.setEntity(new StringEntity(body.format(), ContentType.APPLICATION_JSON));
        try (HttpInterface http = connections.getInterface()) {
            JsonBrowser reply = YoutubeEndpoint.fetchJson(http, request);
            if (reply == null) {
                throw new IOException("the OAuth endpoint has no " + path);
            }
            return reply;
        }
    }

    /** Closes the connections to the OAuth endpoint. */
    public void shutdown() {
        try {
            connections.close();
        } catch (IOException e) {
            log.debug("Closing the OAuth connections failed", e);
        }
    }
}
