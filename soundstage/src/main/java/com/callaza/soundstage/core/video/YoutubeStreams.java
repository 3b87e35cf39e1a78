package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.format.StreamFormat;
import dev.lavalink.youtube.track.format.TrackFormats;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * YouTube's watchable streams: the picture-only and the sound-only formats one video offers, chosen and handed over as
 * two URLs. The formats load through the source's own clients, with the oauth token from the track's user data when
 * it carries one.
 */
public final class YoutubeStreams {

	/**
	 * One video's chosen streams: the height the choice stands at, the height it was chosen for, and the client that
	 * loaded the pair.
	 *
	 * @param audioChannels how many channels the sound carries
	 * @param captions      the caption tracks the video offers
	 */
	public record Streams(URI video, StreamContainer videoContainer,
						  URI audio, StreamContainer audioContainer,
						  int videoHeight, int chosenFor, String client, int audioChannels,
						  List<YoutubeCaptions.Track> captions) {

		public Streams {
			// The list is copied unmodifiable; a null list throws here.
			captions = List.copyOf(captions);
		}

		public Streams(URI video, StreamContainer videoContainer, URI audio, StreamContainer audioContainer, int videoHeight, int chosenFor, String client, int audioChannels) {
			this(video, videoContainer, audio, audioContainer, videoHeight, chosenFor, client, audioChannels, List.of());
		}

		public Streams(URI video, StreamContainer videoContainer, URI audio, StreamContainer audioContainer, int videoHeight, int chosenFor, String client) {
			// Without channels or captions, the sound counts as two channels with no captions.
			this(video, videoContainer, audio, audioContainer, videoHeight, chosenFor, client, 2);
		}

		/** Whether the sound carries at least six channels. */
		public boolean surround() {
			// Six channels is 5.1.
			return audioChannels >= 6;
		}
	}

	private YoutubeStreams() {
	}

	public static Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight, Object userData)
			throws IOException {
		return resolve(source, videoId, targetHeight, userData, false);
	}

	public static Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight, Object userData, boolean surround) throws IOException {
		return resolve(source, videoId, targetHeight, userData, surround, null);
	}

	/** The streams with the sound of the chosen audio track; without one, of the default track. */
	public static Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight, Object userData, boolean surround,
			YoutubeAudioTracks.Track track) throws IOException {
		return resolve(source, videoId, targetHeight, userData, surround, track, true);
	}

	/** The sound alone, of the chosen audio track or, without one, of the default track: no picture stream. */
	public static Streams resolveSound(YoutubeAudioSourceManager source, String videoId, Object userData, boolean surround,
			YoutubeAudioTracks.Track track) throws IOException {
		return resolve(source, videoId, 0, userData, surround, track, false);
	}

	/**
	 * The streams for one video at the target height, trying each client that loads formats in the source's own order
	 * and collecting why each one failed.
	 *
	 * @throws IOException if no client yields an acceptable pair; the message is what was tried
	 */
	private static Streams resolve(YoutubeAudioSourceManager source, String videoId, int targetHeight, Object userData, boolean surround,
			YoutubeAudioTracks.Track track, boolean picture) throws IOException {
		var failures = new ArrayList<String>();
		// One interface serves every client, so the token is injected once. It is closed on return
		// as well as on failure.
		try (var http = source.getInterface()) {
			injectToken(http, userData);
			for (Client client : source.getClients()) {
				// Clients that cannot load formats are skipped without a failure entry.
				if (!client.supportsFormatLoading()) {
					continue;
				}
				// The shared context is reset for each client, so no client inherits the previous
				// one's setting.
				http.getContext().setAttribute("yt-oauth-enabled-client", client.supportsOAuth());
				String name = client.getIdentifier();
				try {
					TrackFormats formats = client.loadFormats(source, http, videoId);
					if (formats == null) {
						failures.add(name + ": no formats");
						continue;
					}
					// With a chosen track, only its sound streams are offered; picture streams carry no sound.
					var offered = track == null ? formats.getFormats() : formats.getFormats().stream()
							.filter(format -> !format.getType().getMimeType().startsWith("audio/") || YoutubeAudioTracks.carries(format, track)).toList();
					var choice = picture ? YoutubeVideoFormats.choose(offered, targetHeight, surround)
							: YoutubeVideoFormats.sound(offered, surround).map(sound -> new YoutubeVideoFormats.Choice(null, sound, 0));
					if (choice.isEmpty()) {
						failures.add(name + ": no " + (picture ? "picture-only and sound-only pair" : "sound-only stream")
								+ (track == null ? "" : " in the chosen audio track") + " among " + formats.getFormats().size() + " formats");
						continue;
					}
					var videoContainer = picture ? containerOf(choice.get().video()) : Optional.<StreamContainer>empty();
					var audioContainer = containerOf(choice.get().audio());
					if (picture && videoContainer.isEmpty() || audioContainer.isEmpty()) {
						failures.add(name + ": a stream in a container other than MP4 or WebM");
						continue;
					}
					var video = picture ? playbackUrl(source, http, client, formats, choice.get().video()) : null;
					var audio = playbackUrl(source, http, client, formats, choice.get().audio());
					// The URLs are checked after deciphering, and both must pass.
					if (picture && !YoutubeStreamUrls.isAcceptable(video) || !YoutubeStreamUrls.isAcceptable(audio)) {
						failures.add(name + ": a stream not on https://*.googlevideo.com");
						continue;
					}
					// videoHeight is the height picked, and chosenFor the height asked for.
					return new Streams(video, videoContainer.orElse(null), audio, audioContainer.get(), choice.get().videoHeight(), targetHeight, name,
							(int) choice.get().audio().getAudioChannels(), captionsKept(source, videoId));
				} catch (CannotBeLoaded e) {
					// A CannotBeLoaded is reported by its cause when it has one.
					failures.add(name + ": " + describe(e.getCause() != null ? e.getCause() : e));
				} catch (Exception e) {
					// Any other failure moves on to the next client rather than ending the search.
					failures.add(name + ": " + describe(e));
				}
			}
		}
		// An empty list means no client loads formats.
		throw new IOException(failures.isEmpty() ? "no client of this YouTube source loads formats" : String.join("; ", failures));
	}

	/**
	 * Captions are looked up apart from formats and may come from a different client.
	 */
	private static List<YoutubeCaptions.Track> captionsKept(YoutubeAudioSourceManager source, String videoId) {
		// the first client that can list the video's captions and lists some
		for (Client client : source.getClients()) {
			if (client instanceof YoutubeCaptions.Source kept) {
				var tracks = kept.captionsOf(videoId);
				if (!tracks.isEmpty()) {
					return tracks;
				}
			}
		}
		return List.of();
	}


	/**
	 * The audio tracks a video offers: those a client already holds, or else those a client holds once it has loaded
	 * the video's formats. Empty when no client can tell.
	 */
	public static List<YoutubeAudioTracks.Track> audioTracks(YoutubeAudioSourceManager source, String videoId, Object userData) {
		var kept = audioTracksKept(source, videoId);
		if (kept != null) {
			return kept;
		}
		try (var http = source.getInterface()) {
			injectToken(http, userData);
			for (Client client : source.getClients()) {
				if (!(client instanceof YoutubeAudioTracks.Source tracks) || !client.supportsFormatLoading()) {
					continue;
				}
				http.getContext().setAttribute("yt-oauth-enabled-client", client.supportsOAuth());
				try {
					// Loading the formats is what makes the client read, and keep, the video's tracks.
					client.loadFormats(source, http, videoId);
				} catch (Exception e) {
					// This client could not load the video; the next one may.
					continue;
				}
				var loaded = tracks.audioTracksOf(videoId);
				if (loaded != null) {
					return loaded;
				}
			}
		} catch (IOException e) {
			// Closing the interface failed; nothing was learnt from it.
		}
		return List.of();
	}

	/** The audio tracks a client already holds for the video, or null when none holds them. */
	public static List<YoutubeAudioTracks.Track> audioTracksKept(YoutubeAudioSourceManager source, String videoId) {
		for (Client client : source.getClients()) {
			if (client instanceof YoutubeAudioTracks.Source tracks) {
				var kept = tracks.audioTracksOf(videoId);
				if (kept != null) {
					return kept;
				}
			}
		}
		return null;
	}

	/** Calls {@code seen} whenever a client reads the video's audio tracks, until the result is closed. */
	public static AutoCloseable whenAudioTracksSeen(YoutubeAudioSourceManager source, String videoId,
			Consumer<List<YoutubeAudioTracks.Track>> seen) {
		var watching = new ArrayList<AutoCloseable>();
		for (Client client : source.getClients()) {
			if (client instanceof YoutubeAudioTracks.Source tracks) {
				watching.add(tracks.whenSeen(videoId, seen));
			}
		}
		return () -> {
			for (AutoCloseable watch : watching) {
				watch.close();
			}
		};
	}

	private static URI playbackUrl(YoutubeAudioSourceManager source, HttpInterface http, Client client, TrackFormats formats, StreamFormat format) throws Exception {
		URI url = format.getUrl();
		// Only clients needing the player script have the URL deciphered; others use the format's
		// URL as given.
		if (client.requirePlayerScript()) {
			URI deciphered = source.getCipherManager().resolveFormatUrl(http, formats.getPlayerScriptUrl(), format);
			url = client.transformPlaybackUri(format.getUrl(), deciphered);
		}
		return url;
	}


	/** The container of a format, by the MIME type the stream carries. */
	private static Optional<StreamContainer> containerOf(StreamFormat format) {
		return StreamContainer.ofMime(format.getType().getMimeType());
	}

	private static void injectToken(HttpInterface http, Object userData) {
		if (userData == null) {
			return;
		}
		try {
			// The user data's text is read as JSON; if it does not parse, formats load without a
			// token.
			var json = JsonBrowser.parse(userData.toString());
			if (!json.get("oauth-token").isNull()) {
				http.getContext().setAttribute("yt-oauth-token", json.get("oauth-token").text());
			}
		} catch (IOException ignored) {
			// no token to replay: the formats load without one
		}
	}

	private static String describe(Throwable e) {
		String message = e.getMessage();
		return e.getClass().getSimpleName() + (message == null ? "" : " (" + FfmpegCommand.withoutUrls(message) + ")");
	}
}
