/*
 * Extends lavaplayer's HTTP audio source so that its own connections and the connections made by
 * HLS tracks both pass through ScreenedConnections with the same DNS resolver. The public
 * constructor builds the HLS client first and hands it to the container registry, which replaces
 * the stock m3u probe with one that loads HLS tracks through that client. The registry puts a
 * still-image probe ahead of the stock probes and wraps the silent-video containers. An admitted
 * instance loads only AdmittedReference inputs and keeps any reference it returns admitted.
 * Shutdown closes the HLS client after the parent's own shutdown.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.SilentVideoProbe;
import com.callaza.soundstage.core.video.StillImageProbe;
import com.sedmelluq.discord.lavaplayer.container.MediaContainer;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerProbe;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry;
import com.sedmelluq.discord.lavaplayer.container.playlists.HlsStreamTrack;
import com.sedmelluq.discord.lavaplayer.container.playlists.M3uPlaylistContainerProbe;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.tools.io.ThreadLocalHttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.DnsResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code http} source whose connections, HLS stream loads included, go through {@link ScreenedConnections}
 * with the given resolver. An admitted instance loads only {@link AdmittedReference admitted references}
 * and goes by {@link #ADMITTED_SOURCE_NAME}.
 */
public class ScreenedHttpSource extends HttpAudioSourceManager {
    /** Source name of an admitted instance. */
    public static final String ADMITTED_SOURCE_NAME = "soundstage-http-admitted";

    private final boolean admitted;
    /**
     * One client shared by every ScreenedM3uProbe in this instance's registry, and closed in
     * shutdown.
     */
    private final HttpInterfaceManager hls;

    public ScreenedHttpSource(boolean admitted, DnsResolver screen) {
        // The delegating constructor lets one HLS client go both into the registry passed to super
        // and into the field, since no field can be set before the super call.
        this(admitted, screen, hlsClient(screen));
    }

    private ScreenedHttpSource(boolean admitted, DnsResolver screen, HttpInterfaceManager hls) {
        super(registry(hls));
        this.admitted = admitted;
        this.hls = hls;
        // This screens the source's own HTTP client; the HLS client was screened separately in
        // hlsClient.
        configureBuilder(builder -> ScreenedConnections.install(builder, screen));
    }

    public boolean isAdmitted() {
        return admitted;
    }

    @Override
    public String getSourceName() {
        return admitted ? ADMITTED_SOURCE_NAME : super.getSourceName();
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // An admitted instance answers null, as for a reference it does not handle, to anything
        // that is not an AdmittedReference.
        if (admitted && !(reference instanceof AdmittedReference)) return null;
        AudioItem item = super.loadItem(manager, reference);
        // A reference returned by an admitted instance stays admitted
        return admitted && item instanceof AudioReference ref ? AdmittedReference.of(ref) : item;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // A failure while closing the HLS client is swallowed, so shutdown never throws from this
        // step.
        try { hls.close(); } catch (Exception ignored) {}
    }

    /** Client for HLS loads: shared cookies, no redirects, the default request config, screened connections. */
    private static HttpInterfaceManager hlsClient(DnsResolver screen) {
        HttpInterfaceManager client = new ThreadLocalHttpInterfaceManager(
                HttpClientTools.createSharedCookiesHttpBuilder()
                        .setRedirectStrategy(new HttpClientTools.NoRedirectsStrategy()),
                HttpClientTools.DEFAULT_REQUEST_CONFIG);
        client.configureBuilder(builder -> ScreenedConnections.install(builder, screen));
        return client;
    }

    private static MediaContainerRegistry registry(HttpInterfaceManager hls) {
        List<MediaContainerProbe> probes = new ArrayList<>();
        // Placed ahead of every stock probe, so it is tried before them.
        probes.add(new StillImageProbe());
        // Stock probes, with the m3u probe swapped for the screened one and the silent video containers wrapped
        for (MediaContainerProbe probe : MediaContainer.asList()) {
            // Any stock m3u probe, subclasses included, gives way to the screened probe. Otherwise
            // HLS tracks would load through an unscreened client.
            if (probe instanceof M3uPlaylistContainerProbe) {
                probes.add(new ScreenedM3uProbe(hls));
            } else if (SilentVideoProbe.CONTAINERS.contains(probe.getName())) {
                probes.add(new SilentVideoProbe(probe));
            } else {
                probes.add(probe);
            }
        }
        return new MediaContainerRegistry(probes);
    }

    /** M3U probe whose HLS tracks load through the screened client. */
    static final class ScreenedM3uProbe extends M3uPlaylistContainerProbe {
        static final String HLS_OUTER = "hls-outer";
        static final String HLS_INNER = "hls-inner";

        private final HttpInterfaceManager hls;

        ScreenedM3uProbe(HttpInterfaceManager hls) {
            this.hls = hls;
        }

        @Override
        public AudioTrack createTrack(String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream) {
            if (HLS_INNER.equals(parameters)) {
                // Both HLS kinds load through the screened client and differ only in the inner-URL
                // flag: true for HLS_INNER, false for HLS_OUTER.
                return new HlsStreamTrack(trackInfo, trackInfo.identifier, hls, true);
            } else if (HLS_OUTER.equals(parameters)) {
                return new HlsStreamTrack(trackInfo, trackInfo.identifier, hls, false);
            }
            // Any parameter string other than the two constants is rejected, null included.
            throw new IllegalArgumentException("Unsupported parameters: " + parameters);
        }
    }
}
