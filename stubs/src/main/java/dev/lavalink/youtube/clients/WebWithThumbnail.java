// Stand-in for youtube-source's WebWithThumbnail client: asks the endpoint on this machine as "WebWithThumbnail".
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** Named in soundstage's default client rotation. */
public class WebWithThumbnail extends EndpointClient {
    public WebWithThumbnail() {
        super("WebWithThumbnail");
    }
}
