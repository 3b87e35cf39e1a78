// Stand-in for youtube-source's MusicWithThumbnail client: asks the endpoint on this machine as "MusicWithThumbnail".
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** Named in soundstage's default client rotation. */
public class MusicWithThumbnail extends EndpointClient {
    public MusicWithThumbnail() {
        super("MusicWithThumbnail");
    }
}
