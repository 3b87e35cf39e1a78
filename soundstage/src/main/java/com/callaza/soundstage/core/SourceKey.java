package com.callaza.soundstage.core;

import java.util.Locale;

/**
 * Buckets a requested URL or search query into the platform it comes from. If the host cannot be read, the URL
 * is bucketed as {@code "unknown"}; anything unclassified is {@code "other"}.
 */
public final class SourceKey {
	public static final String UNKNOWN = "unknown";
	public static final String OTHER = "other";

	private SourceKey() {}

	public static String forUrl(String url) {
		if (url == null || url.isBlank()) return UNKNOWN;

		// Lowercased once, so both the search prefixes and the host suffixes match regardless of
		// case.
		String s = url.trim().toLowerCase(Locale.ROOT);

		if (s.startsWith("ytsearch:") || s.startsWith("ytmsearch:")) return "youtube";
		if (s.startsWith("scsearch:")) return "soundcloud";
		if (s.startsWith("media:")) return "media";

		// Without "://" the host is read from the start of the string, so "youtube.com/watch"
		// still classifies as youtube.
		String host = hostOf(s);
		if (host.isEmpty()) return UNKNOWN;

		if (endsWithLabel(host, "youtube.com") || endsWithLabel(host, "youtu.be") || endsWithLabel(host, "youtube-nocookie.com")) {
			return "youtube";
		}
		if (endsWithLabel(host, "soundcloud.com")) return "soundcloud";
		if (endsWithLabel(host, "bandcamp.com")) return "bandcamp";
		if (endsWithLabel(host, "twitch.tv")) return "twitch";
		if (endsWithLabel(host, "vimeo.com")) return "vimeo";
		if (endsWithLabel(host, "twitter.com") || endsWithLabel(host, "x.com")) return "twitter";

		return OTHER;
	}

	private static String hostOf(String url) {
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;

		int end = url.length();
		for (int i = start; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}

		String authority = url.substring(start, end);

		// The last '@' is used, so all user info is dropped even when it contains an '@' itself.
		int at = authority.lastIndexOf('@');
		String hostAndPort = at >= 0 ? authority.substring(at + 1) : authority;

		// Any port is cut off at the first colon.
		int colon = hostAndPort.indexOf(':');
		return colon >= 0 ? hostAndPort.substring(0, colon) : hostAndPort;
	}

	/**
	 * Whether {@code host} is the given domain, or a subdomain of it. Matching on the label
	 * boundary keeps {@code "evil-youtube.com"} from matching {@code "youtube.com"}.
	 */
	private static boolean endsWithLabel(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}
}
