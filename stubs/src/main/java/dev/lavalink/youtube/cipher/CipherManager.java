// Stand-in for youtube-source's cipher manager: the endpoint on this machine hands out plain stream URLs, so nothing is deciphered.
package dev.lavalink.youtube.cipher;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.lavalink.youtube.track.format.StreamFormat;

import java.io.IOException;
import java.net.URI;

/**
 * Turns a format's URL into the one to play. The stand-in endpoint's formats carry their playable URL
 * already, so the player script is never fetched and the URL comes back as the format gives it.
 */
public final class CipherManager {
    public URI resolveFormatUrl(HttpInterface httpInterface, URI playerScriptUrl, StreamFormat format) throws IOException {
        URI url = format.getUrl();
        if (url == null) {
            throw new IOException("the format " + format.getItag() + " has no URL");
        }
        return url;
    }
}
