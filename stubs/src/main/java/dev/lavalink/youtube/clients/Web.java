// Stand-in for youtube-source's Web client: asks the endpoint on this machine as "Web"; keeps the po token and visitor data it is given.
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.EndpointClient;

/** Also holds the po token and visitor data; the stand-in endpoint needs neither, so they are only kept. */
public class Web extends EndpointClient {
    public Web() {
        super("Web");
    }

    private static volatile String poToken;
    private static volatile String visitorData;

    /** Keeps both values (null clears them); the stand-in never sends them. */
    public static void setPoTokenAndVisitorData(String poToken, String visitorData) {
        Web.poToken = poToken;
        Web.visitorData = visitorData;
    }
}
