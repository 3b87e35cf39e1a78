// Stand-in for youtube-source's Client: one way of asking for a video; here every client asks the endpoint on this machine, naming itself.
package dev.lavalink.youtube.clients.skeleton;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.track.format.TrackFormats;

import java.io.IOException;
import java.net.URI;

/**
 * A client of the source's rotation. The source and its tracks try the clients in order; the HTTP
 * interface passed in carries the context attributes {@code yt-oauth-enabled-client} and
 * {@code yt-oauth-token} that callers set.
 */
public interface Client {
    /** What the endpoint says of a video's playability. */
    enum PlayabilityStatus {
        /** It plays. */
        OK,
        /** It plays only for a signed-in client. */
        LOGIN_REQUIRED,
        /** It does not play, for the reason the endpoint gives. */
        UNPLAYABLE
    }

    /** The client's name, sent to the endpoint and shown in failure messages. */
    String getIdentifier();

    boolean supportsFormatLoading();

    /** Whether this client sends the OAuth access token. */
    boolean supportsOAuth();

    /** Whether this client's stream URLs need the player script to be played. */
    boolean requirePlayerScript();

    /** The URL to play, from the format's own URL and the deciphered one. */
    URI transformPlaybackUri(URI originalUri, URI resolvedPlaybackUri);

    /** The streams the video offers; throws when the endpoint does not know it or says it does not play. */
    TrackFormats loadFormats(YoutubeAudioSourceManager source, HttpInterface httpInterface, String videoId)
            throws CannotBeLoaded, IOException;

    /** The video as a track, or null when the endpoint does not know it. */
    AudioItem loadVideo(YoutubeAudioSourceManager source, HttpInterface httpInterface, String videoId)
            throws CannotBeLoaded, IOException;

    /** The search results as a playlist, or null when there are none. */
    AudioItem loadSearch(YoutubeAudioSourceManager source, HttpInterface httpInterface, String query)
            throws CannotBeLoaded, IOException;
}
