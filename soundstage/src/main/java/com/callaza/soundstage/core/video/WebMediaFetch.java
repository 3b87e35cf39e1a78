package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.Header;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.HttpEntity;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.CloseableHttpResponse;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opening a website's own address for its bytes through Lavaplayer's http client, from a given offset on. Only http
 * and https URLs are opened, redirects included, and at most {@link #MAX_REDIRECTS} redirects are followed.
 */
public final class WebMediaFetch {

	/** The most redirects followed for one fetch. */
	public static final int MAX_REDIRECTS = 5;

	/**
	 * For example, "bytes 100-199/1000" gives start 100, end 199 and total 1000; "*" leaves the
	 * total unknown.
	 */
	private static final Pattern CONTENT_RANGE = Pattern.compile("(?i)\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*");

	private WebMediaFetch() {
	}

	/** Only the sites' own addresses are opened: no filesystem, no pipes, no credentials smuggled in a URL's userinfo. */
	public static boolean isFetchable(URI url) {
		// Relative URLs and opaque ones such as "mailto:x" are refused before the scheme is read.
		if (url == null || !url.isAbsolute() || url.isOpaque()) {
			return false;
		}
		String scheme = url.getScheme().toLowerCase(Locale.ROOT);
		return (scheme.equals("http") || scheme.equals("https"))
				&& url.getHost() != null
				&& !url.getHost().isEmpty()
				&& url.getRawUserInfo() == null;
	}

	/**
	 * Open an address for its bytes, from the byte `from` on. The http interface is taken from the supplier and closed
	 * with the body.
	 */
	public static Body open(Supplier<HttpInterface> client, URI url, long from) throws IOException {
		// The interface is taken outside the try: a supplier that throws leaves nothing to close.
		HttpInterface http = client.get();
		try {
			return new Owning(open(http, url, from), http);
		} catch (IOException | RuntimeException e) { // no body to close it with, so it is closed here
			closeQuietly(http);
			throw e;
		}
	}

	private static Body open(HttpInterface http, URI url, long from) throws IOException {
		URI tried = url;
		CloseableHttpResponse response;
		int status;
		// hop counts redirects already followed. Requests run at hops 0 to 5, so at most five
		// redirects are followed.
		for (int hop = 0; ; hop++) {
			// Every hop is checked, so a redirect cannot lead to another scheme or to a URL with
			// userinfo.
			if (!isFetchable(tried)) {
				throw new IOException("refused to fetch a URL that is not http or https" + (hop == 0 ? "" : " (redirect " + hop + ")"));
			}
			HttpGet request = new HttpGet(tried);
			// A negative offset is asked as 0, and the same clamp is used to check the answer's
			// start.
			request.setHeader("Range", "bytes=" + Math.max(0, from) + "-"); // a ranged answer tells what it skipped; a full one does not
			request.setHeader("Accept-Encoding", "identity"); // a compressed answer could not be decoded where it is cut
			response = http.execute(request);
			status = response.getStatusLine().getStatusCode();
			// A 304 is not followed; it leaves the loop and fails the status check below.
			if (status < 300 || status >= 400 || status == 304) {
				break;
			}
			Header location = response.getFirstHeader("Location");
			// The redirect's response is closed before the next request is made.
			closeQuietly(response);
			if (location == null) {
				throw new IOException("a redirect with nowhere to go");
			}
			if (hop >= MAX_REDIRECTS) {
				throw new IOException("more than " + MAX_REDIRECTS + " redirects");
			}
			try {
				// A relative Location is resolved against the URL that answered it.
				tried = tried.resolve(location.getValue().strip());
			} catch (IllegalArgumentException e) {
				throw new IOException("a redirect to something that is not a URL", e);
			}
		}
		if (status != 200 && status != 206) {
			closeQuietly(response);
			throw new IOException("the server answered " + status);
		}
		return body(response, status, from);
	}

	private static Body body(CloseableHttpResponse response, int status, long from) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			closeQuietly(response);
			throw new IOException("the server answered with no body");
		}
		long length = entity.getContentLength();
		long start = 0;
		// A 200's total may be -1 when no Content-Length was sent.
		long total = status == 200 ? length : -1; // a whole answer's length is the body's; it says it as Content-Length
		boolean ranged = false;
		if (status == 206) {
			Header range = response.getFirstHeader("Content-Range");
			Matcher count = range == null ? null : CONTENT_RANGE.matcher(range.getValue());
			if (count == null || !count.matches()) {
				closeQuietly(response);
				throw new IOException("a partial answer that does not say which part");
			}
			start = Long.parseLong(count.group(1));
			long end = Long.parseLong(count.group(2));
			total = count.group(3).equals("*") ? -1 : Long.parseLong(count.group(3));
			if (length < 0) {
				// For example, "bytes 100-199/1000" with no Content-Length gives a length of 100.
				length = end - start + 1;
			}
			ranged = true;
		}
		// A 200 is accepted for any offset, with start 0 and ranged false, so the caller must skip
		// to the offset itself. A 206 starting elsewhere is refused.
		if (ranged && start != Math.max(0, from)) {
			closeQuietly(response);
			throw new IOException("the server answered a different range than was asked for");
		}
		InputStream stream = entity.getContent();
		// These are copied into effectively final locals, as the anonymous class requires.
		long bodyStart = start;
		long bodyLength = length;
		long bodyTotal = total;
		boolean bodyRanged = ranged;
		return new Body() {
			@Override
			public long start() {
				return bodyStart;
			}

			@Override
			public long length() {
				return bodyLength;
			}

			@Override
			public long total() {
				return bodyTotal;
			}

			@Override
			public boolean ranged() {
				return bodyRanged;
			}

			@Override
			public InputStream stream() {
				return stream;
			}

			@Override
			public void close() {
				// This closes only the response; Owning closes the interface after it.
				closeQuietly(response);
			}
		};
	}

	/**
	 * The open answer. ranged says whether the server honoured an asked offset; start is where the body begins
	 * either way; length is how many bytes the body carries, or -1 if it did not say; total is the whole resource's
	 * length, or -1 if it did not say.
	 */
	public interface Body extends AutoCloseable {
		/** Where the body begins, as the server counts: zero for a whole answer, the asked offset for a ranged one. */
		long start();

		/** How many bytes the body carries, or -1 if the server did not say. */
		long length();

		/** The whole resource's length, or -1 if the server did not say. */
		long total();

		/** Whether the server honoured an asked offset. */
		boolean ranged();

		/** The body's bytes. */
		InputStream stream();

		@Override
		void close();
	}

	/** Closing the body also closes the http interface it was fetched with. */
	private record Owning(Body body, HttpInterface http) implements Body {
		@Override
		public long start() {
			return body.start();
		}

		@Override
		public long length() {
			return body.length();
		}

		@Override
		public long total() {
			return body.total();
		}

		@Override
		public boolean ranged() {
			return body.ranged();
		}

		@Override
		public InputStream stream() {
			return body.stream();
		}

		@Override
		public void close() {
			// The body closes before the interface it was fetched with.
			body.close();
			closeQuietly(http);
		}
	}

	/**
	 * Close failures are swallowed, so an exception already in flight is the one thrown.
	 */
	private static void closeQuietly(AutoCloseable closeable) {
		try {
			closeable.close();
		} catch (Exception ignored) {
		}
	}
}
