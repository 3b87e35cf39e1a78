// Stand-in for youtube-source's Tv client: asks the endpoint on this machine as "Tv", sending the OAuth access token.
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** The client that signs in: added to the rotation when a refresh token is configured. */
public class Tv extends EndpointClient {
    public Tv() {
        super("Tv");
    }

    @Override
    public boolean supportsOAuth() {
        return true;
    }
}
