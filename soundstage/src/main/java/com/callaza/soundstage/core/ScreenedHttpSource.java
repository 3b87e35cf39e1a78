package com.callaza.soundstage.core;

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
 * {@link HttpAudioSourceManager} whose connections, and those of its HLS client, are fenced behind a DNS screen.
 * An admitted instance loads only {@link AdmittedReference}s, the other instances only the rest, and an admitted one
 * reports {@link #ADMITTED_SOURCE_NAME} as its name.
 */
public class ScreenedHttpSource extends HttpAudioSourceManager {

	/** The source name an admitted instance reports. */
	public static final String ADMITTED_SOURCE_NAME = "soundstage-http-admitted";

	private final boolean admitted;
	// Screened client for HLS streams; closed on shutdown.
	private final HttpInterfaceManager hls;

	/**
	 * The HLS client has to exist before super is called, because the registry passed to super
	 * holds it. The private overload builds it in the argument list for that reason.
	 */
	public ScreenedHttpSource(boolean admitted, DnsResolver screen) {
		this(admitted, screen, hlsClient(screen));
	}

	private ScreenedHttpSource(boolean admitted, DnsResolver screen, HttpInterfaceManager hls) {
		// Each instance gets its own registry, whose M3U probe uses this instance's HLS client.
		super(registry(hls));
		this.admitted = admitted;
		this.hls = hls;

		// This fences the main HTTP client. The HLS client is fenced separately in hlsClient, with
		// the same screen.
		configureBuilder(b -> ScreenedConnections.install(b, screen));
	}

	public boolean isAdmitted() {
		return admitted;
	}

	@Override
	public String getSourceName() {
		// Only the admitted instance is renamed.
		return admitted ? ADMITTED_SOURCE_NAME : super.getSourceName();
	}

	/**
	 * Resolves {@code reference} through the HTTP machinery. An admitted instance refuses anything that is not an
	 * {@link AdmittedReference}, another instance refuses those, and an admitted one wraps a reference it resolves to
	 * as an admitted one.
	 * @param manager lavaplayer's audio player manager
	 * @param reference the track reference to resolve into an audio item
	 * @return the resolved audio item, or {@code null} when refused or not found */
	@Override
	public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
		// An admitted source loads only references marked as admitted; one the admitted source found nothing at is
		// not asked again of the public-only source, whose refusal would read as a private-network one.
		if (admitted != reference instanceof AdmittedReference) return null;

		// The admitted check has already returned null for unmarked references, so only marked
		// ones get this far on an admitted instance.
		AudioItem item = super.loadItem(manager, reference);

		// A redirect to another reference keeps the admitted mark.
		return admitted && item instanceof AudioReference referral ? AdmittedReference.of(referral) : item;
	}

	@Override
	public void shutdown() {
		// The parent shuts down first. A failure to close the HLS client is then swallowed, so
		// shutdown always completes.
		super.shutdown();

		try {
			hls.close();
		} catch (final Exception ignored) {
			// The manager is going away regardless; there is nothing to retry.
		}
	}

	/**
	 * An HLS client on lavaplayer's shared-cookies builder without redirects, with every connection it opens fenced
	 * behind {@code screen}.
	 */
	private static HttpInterfaceManager hlsClient(final DnsResolver screen) {
		final HttpInterfaceManager client = new ThreadLocalHttpInterfaceManager(
				HttpClientTools.createSharedCookiesHttpBuilder().setRedirectStrategy(new HttpClientTools.NoRedirectsStrategy()), HttpClientTools.DEFAULT_REQUEST_CONFIG);
		// Same screen as the main client, so playlist and segment requests are refused for exactly
		// the addresses the main client refuses.
		client.configureBuilder(b -> ScreenedConnections.install(b, screen));
		return client;
	}

	private static MediaContainerRegistry registry(final HttpInterfaceManager hls) {
		final List<MediaContainerProbe> probes = new ArrayList<>();

		for (final MediaContainerProbe probe : MediaContainer.asList()) {
			// Only the M3U probe is replaced, and in its original slot, so probe order is
			// unchanged.
			probes.add(probe instanceof M3uPlaylistContainerProbe ? new ScreenedM3uProbe(hls) : probe);
		}

		return new MediaContainerRegistry(probes);
	}

	/**
	 * An M3U probe whose HLS tracks use the screened client of its own source instance.
	 */
	static final class ScreenedM3uProbe extends M3uPlaylistContainerProbe {
		// Track parameters the M3U probe hands to createTrack.
		static final String HLS_OUTER = "hls-outer";
		/**
		 * These strings must match the parameters the parent M3U probe passes. Any other value
		 * reaches the exception below.
		 */
		static final String HLS_INNER = "hls-inner";

		private final HttpInterfaceManager hls;

		ScreenedM3uProbe(final HttpInterfaceManager hls) {
			this.hls = hls;
		}

		@Override
		public AudioTrack createTrack(final String parameters, final AudioTrackInfo trackInfo, final SeekableInputStream inputStream) {
			// Inner and outer tracks differ only in the final flag given to HlsStreamTrack.
			if (HLS_INNER.equals(parameters)) {
				return new HlsStreamTrack(trackInfo, trackInfo.identifier, hls, true);
			}
			if (HLS_OUTER.equals(parameters)) {
				return new HlsStreamTrack(trackInfo, trackInfo.identifier, hls, false);
			}
			throw new IllegalArgumentException("Unsupported parameters: " + parameters);
		}
	}
}
