// Stand-in for youtube-source's AndroidWithThumbnail client: asks the endpoint on this machine as "AndroidWithThumbnail".
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** Named in soundstage's default client rotation. */
public class AndroidWithThumbnail extends EndpointClient {
    public AndroidWithThumbnail() {
        super("AndroidWithThumbnail");
    }
}
