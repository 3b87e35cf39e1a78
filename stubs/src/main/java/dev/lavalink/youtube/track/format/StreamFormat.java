// Stand-in for youtube-source's StreamFormat: one stream a video offers, as the endpoint on this machine lists it.
package dev.lavalink.youtube.track.format;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.entity.ContentType;

import java.net.URI;

/** One stream of a video: its MIME type, itag, bitrate, sound channels, URL and whether its sound is the default audio track. */
public final class StreamFormat {
    private final ContentType type;
    private final int itag;
    private final long bitrate;
    private final long audioChannels;
    private final URI url;
    private final boolean defaultAudioTrack;

    public StreamFormat(ContentType type, int itag, long bitrate, long audioChannels, URI url, boolean defaultAudioTrack) {
        this.type = type;
        this.itag = itag;
        this.bitrate = bitrate;
        this.audioChannels = audioChannels;
        this.url = url;
        this.defaultAudioTrack = defaultAudioTrack;
    }

    public ContentType getType() {
        return type;
    }

    public int getItag() {
        return itag;
    }

    public long getBitrate() {
        return bitrate;
    }

    public long getAudioChannels() {
        return audioChannels;
    }

    public URI getUrl() {
        return url;
    }

    public boolean isDefaultAudioTrack() {
        return defaultAudioTrack;
    }

    @Override
    public String toString() {
        return "StreamFormat[itag=" + itag + ", type=" + (type == null ? null : type.getMimeType()) + ", bitrate=" + bitrate + "]";
    }
}
