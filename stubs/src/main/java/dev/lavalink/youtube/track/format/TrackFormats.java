// Stand-in for youtube-source's TrackFormats: the streams one video offers, and the player script their URLs would need (none here).
package dev.lavalink.youtube.track.format;

import java.net.URI;
import java.util.List;

/** The formats one client loaded for one video. */
public final class TrackFormats {
    private final List<StreamFormat> formats;
    private final URI playerScriptUrl;

    public TrackFormats(List<StreamFormat> formats, URI playerScriptUrl) {
        this.formats = List.copyOf(formats);
        this.playerScriptUrl = playerScriptUrl;
    }

    public List<StreamFormat> getFormats() {
        return formats;
    }

    /** Null: the stand-in endpoint's URLs need no player script. */
    public URI getPlayerScriptUrl() {
        return playerScriptUrl;
    }
}
