package com.callaza.soundstage.core.video;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The ffmpeg commands that read this server's http relay: the networking those commands have outside it, and nothing
 * else changes in them. The protocols the input may open, the demuxers it may use and how long a read may wait are
 * fixed before the input. The relay's address is the only input the command may name.
 */
public final class WebMediaCommand {

	/**
	 * http names the relay; tcp is the socket that carries it. Every other scheme — file, concat, pipe, udp — is
	 * refused.
	 */
	static final String PROTOCOLS = "http,tcp";

	/** The demuxers the input may use. */
	static final String DEMUXERS = "mov,matroska,mpegts"; // mp4, webm, mpeg-ts

	/** Give up on ten seconds' silence: ffmpeg's reads time out rather than waiting forever. */
	static final String READ_TIMEOUT_MICROS = "10000000";

	private WebMediaCommand() {
	}

	public static List<String> probe(String ffprobe, URI relay) {
		return forRelay(MediaProbe.command(ffprobe, input(relay)), relay);
	}

	public static List<String> transcode(String ffmpeg, URI relay, long startMillis, int maxHeight, MediaProbe probe, boolean toneMap) {
		return forRelay(FfmpegCommand.transcode(ffmpeg, input(relay), startMillis, maxHeight, probe, toneMap), relay);
	}

	private static List<String> forRelay(List<String> shipped, URI relay) {
		String url = input(relay);
		int at = shipped.indexOf(url);
		// The URL must appear exactly once, with at most one -i. Otherwise the options could land
		// before another input; with no -i at all, both lookups give -1 and pass.
		if (at < 0 || shipped.lastIndexOf(url) != at || shipped.indexOf("-i") != shipped.lastIndexOf("-i")) {
			throw new IllegalStateException("the media file command no longer has the one input");
		}
		// An input named without -i, as a bare argument, takes the options right before the URL.
		int input = at > 0 && shipped.get(at - 1).equals("-i") ? at - 1 : at; // the options go before the -i that names the URL
		var args = new ArrayList<String>();
		boolean listed = false;
		for (int i = 0; i < shipped.size(); i++) {
			String arg = shipped.get(i);
			if (i == input) { // the options that must read the relay ride before the URL that names the relay
				// A whitelist already set before the input has been rewritten in place, so a
				// second one is not added.
				if (!listed) {
					args.add("-protocol_whitelist");
					args.add(PROTOCOLS);
				}
				args.add("-format_whitelist");
				args.add(DEMUXERS);
				args.add("-rw_timeout");
				args.add(READ_TIMEOUT_MICROS);
			}
			args.add(arg);
			// Only a whitelist before the input is rewritten; one after it is copied unchanged.
			if (arg.equals("-protocol_whitelist") && i < input) {
				args.add(PROTOCOLS);
				i++; // the whitelist the command already carried is replaced
				listed = true;
			}
		}
		return args;
	}

	static String input(URI relay) {
		if (!LoopbackRelay.isRelayUrl(relay)) {
			throw new IllegalArgumentException("not a loopback relay URL ffmpeg may read");
		}
		// The same ASCII text is built for the check in forRelay, so indexOf finds the exact
		// string the command holds.
		return relay.toASCIIString();
	}
}
