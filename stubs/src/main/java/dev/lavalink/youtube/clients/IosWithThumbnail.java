// Stand-in for youtube-source's IosWithThumbnail client: asks the endpoint on this machine as "IosWithThumbnail".
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** The client the default rotation starts with; soundstage swaps it for its caption-keeping subclass. */
public class IosWithThumbnail extends EndpointClient {
    public IosWithThumbnail() {
        super("IosWithThumbnail");
    }
}
