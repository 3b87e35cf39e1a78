package com.callaza.soundstage.core.video;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The only stream URLs accepted from YouTube: https on the default port, with no user info or fragment, on
 * googlevideo.com or one of its subdomains. The URL is re-parsed from its own ASCII text, and the host check is
 * dot-anchored, so that "googlevideo.com.example" does not pass.
 */
public final class YoutubeStreamUrls {

	/** The shared domain every googlevideo host lives under. */
	private static final String DOMAIN = "googlevideo.com";

	private YoutubeStreamUrls() {
	}

	public static boolean isAcceptable(URI url) {
		if (url == null) {
			return false;
		}
		final URI parsed;
		try { // parse the URL's own text, or refuse
			// The checks run on the re-parsed ASCII form, in which non-ASCII characters are
			// escaped.
			parsed = new URI(url.toASCIIString());
		} catch (URISyntaxException e) {
			return false;
		}
		// The scheme must be lowercase "https"; "HTTPS" is refused. Port 443 may be written out.
		if (!"https".equals(parsed.getScheme()) || parsed.isOpaque() || parsed.getRawUserInfo() != null
				|| parsed.getRawFragment() != null || (parsed.getPort() != -1 && parsed.getPort() != 443)) {
			return false;
		}
		String host = parsed.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		// For example, "r1.googlevideo.com" passes, while "xgooglevideo.com" fails for lack of the
		// dot.
		return host.equals(DOMAIN) || host.endsWith("." + DOMAIN);
	}
}
