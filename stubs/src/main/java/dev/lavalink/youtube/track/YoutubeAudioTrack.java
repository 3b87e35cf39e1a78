// Stand-in for youtube-source's YoutubeAudioTrack: plays a video's sound stream, as the endpoint on this machine lists it, through lavaplayer's own HTTP stream and container probing.
package dev.lavalink.youtube.track;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetection;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetectionResult;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerHints;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.PersistentHttpStream;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.DelegatedAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.http.YoutubeEndpoint;
import dev.lavalink.youtube.track.format.StreamFormat;
import dev.lavalink.youtube.track.format.TrackFormats;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A video played for its sound. Each play asks the source's clients in turn for the video's formats,
 * takes the best sound-only one (the default audio track, stereo or fewer, the highest bitrate; a
 * video without sound-only formats has its formats tried whole), and plays its URL the way lavaplayer
 * plays any HTTP file: a {@link PersistentHttpStream}, container detection, and the container's track.
 */
public class YoutubeAudioTrack extends DelegatedAudioTrack {
    private static final Logger log = LoggerFactory.getLogger(YoutubeAudioTrack.class);

    private final YoutubeAudioSourceManager sourceManager;

    public YoutubeAudioTrack(AudioTrackInfo trackInfo, YoutubeAudioSourceManager sourceManager) {
        super(trackInfo);
        this.sourceManager = sourceManager;
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        Playable playable = findPlayable();
        log.debug("Playing YouTube video {} from {} ({}), found by {}", trackInfo.identifier, playable.url,
                playable.mimeType, playable.client);
        YoutubeEndpoint endpoint = sourceManager.getEndpoint();
        try (HttpInterface http = endpoint.serves(playable.url) ? endpoint.getInterface() : sourceManager.getInterface();
             PersistentHttpStream stream = new PersistentHttpStream(http, playable.url, null)) {
            int status = stream.checkStatusCode();
            if (!HttpClientTools.isSuccessWithContent(status)) {
                throw new FriendlyException("The stream of this video answered " + status + ".",
                        FriendlyException.Severity.SUSPICIOUS, null);
            }
            // Here the container is found by probing the stream's bytes, with the MIME type only
            // as a hint; youtube-source instead picks the track class from the chosen format's
            // MIME type, a Matroska track for WebM and an MP4 track otherwise, and does no
            // probing.
            MediaContainerDetectionResult result = new MediaContainerDetection(MediaContainerRegistry.DEFAULT_REGISTRY,
                    new AudioReference(playable.url.toString(), trackInfo.title), stream,
                    MediaContainerHints.from(playable.mimeType, null)).detectContainer();
            if (!result.isContainerDetected()) {
                throw new FriendlyException("The stream of this video is in a format lavaplayer does not know ("
                        + playable.mimeType + ").", FriendlyException.Severity.SUSPICIOUS, null);
            }
            if (!result.isSupportedFile()) {
                throw new FriendlyException(result.getUnsupportedReason(), FriendlyException.Severity.COMMON, null);
            }
            stream.seek(0);
            processDelegate((InternalAudioTrack) result.getContainerDescriptor().createTrack(trackInfo, stream), executor);
        }
    }

    private record Playable(URI url, String mimeType, String client) {
    }

    /** The first client's best stream; a FriendlyException naming every client's failure when none has one. */
    private Playable findPlayable() {
        List<String> failures = new ArrayList<>();
        Throwable lastCause = null;
        boolean friendly = true;
        try (HttpInterface http = sourceManager.getInterface()) {
            injectToken(http);
            for (Client client : sourceManager.getClients()) {
                if (!client.supportsFormatLoading()) {
                    continue;
                }
                http.getContext().setAttribute(YoutubeEndpoint.OAUTH_ENABLED_ATTRIBUTE, client.supportsOAuth());
                try {
                    TrackFormats formats = client.loadFormats(sourceManager, http, trackInfo.identifier);
                    StreamFormat format = best(formats.getFormats());
                    if (format == null) {
                        failures.add(client.getIdentifier() + ": no formats among " + formats.getFormats().size());
                        continue;
                    }
                    URI url = format.getUrl();
                    if (client.requirePlayerScript()) {
                        url = client.transformPlaybackUri(url, sourceManager.getCipherManager()
                                .resolveFormatUrl(http, formats.getPlayerScriptUrl(), format));
                    }
                    return new Playable(url, format.getType().getMimeType(), client.getIdentifier());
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
            throw new FriendlyException("No client of this YouTube source loads formats.",
                    FriendlyException.Severity.COMMON, null);
        }
        throw new FriendlyException("All clients failed to load the item: " + String.join("; ", failures),
                friendly ? FriendlyException.Severity.COMMON : FriendlyException.Severity.SUSPICIOUS, lastCause);
    }

    /** Sound-only formats ranked; without any, every format with a MIME type, ranked by bitrate. */
    private static StreamFormat best(List<StreamFormat> formats) {
        List<StreamFormat> sounds = formats.stream().filter(f -> f.getType() != null && f.getUrl() != null
                && f.getType().getMimeType().toLowerCase(Locale.ROOT).startsWith("audio/")).toList();
        if (sounds.isEmpty()) {
            return formats.stream().filter(f -> f.getType() != null && f.getUrl() != null)
                    .max(Comparator.comparingLong(StreamFormat::getBitrate)).orElse(null);
        }
        return sounds.stream().max(Comparator.<StreamFormat, Boolean>comparing(StreamFormat::isDefaultAudioTrack)
                .thenComparing(f -> f.getAudioChannels() <= 2)
                .thenComparingLong(StreamFormat::getBitrate)).orElse(null);
    }

    /** A token in the user data ({@code {"oauth-token": "…"}}) is sent by the clients that sign in. */
    private void injectToken(HttpInterface http) {
        Object userData = getUserData();
        if (userData == null) {
            return;
        }
        try {
            JsonBrowser json = JsonBrowser.parse(userData.toString());
            String token = json.get("oauth-token").text();
            if (token != null) {
                http.getContext().setAttribute(YoutubeEndpoint.OAUTH_TOKEN_ATTRIBUTE, token);
            }
        } catch (IOException | RuntimeException notJson) {
            // No token to send.
        }
    }

    @Override
    protected AudioTrack makeShallowClone() {
        return new YoutubeAudioTrack(trackInfo, sourceManager);
    }

    @Override
    public AudioSourceManager getSourceManager() {
        return sourceManager;
    }
}
