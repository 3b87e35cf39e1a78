// Stand-in for youtube-source's AndroidVrWithThumbnail client: asks the endpoint on this machine as "AndroidVrWithThumbnail".
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** Named in soundstage's default client rotation. */
public class AndroidVrWithThumbnail extends EndpointClient {
    public AndroidVrWithThumbnail() {
        super("AndroidVrWithThumbnail");
    }
}
