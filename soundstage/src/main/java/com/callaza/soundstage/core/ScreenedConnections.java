package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.tools.http.ExtendedConnectionOperator;
import com.sedmelluq.discord.lavaplayer.tools.http.ExtendedHttpClientBuilder;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.HttpHost;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.config.SocketConfig;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.DnsResolver;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.HttpClientConnectionOperator;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.ManagedHttpClientConnection;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.client.HttpClientBuilder;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * Fences an {@link HttpClientBuilder}'s connections behind a {@link DnsResolver}, two ways: the builder's own DNS
 * resolver, and, for lavaplayer's {@link ExtendedHttpClientBuilder}, a connection manager whose operator screens the
 * host on every connect before delegating to the real operator.
 */
public final class ScreenedConnections {

	/** Time to live of a pooled screened connection, in seconds. */
	public static final long CONNECTION_TTL_SECONDS = 30L;

	private ScreenedConnections() {
	}

	/**
	 * Fences every connection {@code builder} opens. Mutates the builder: sets its DNS resolver and, for the
	 * extended builder, the connection-manager factory.
	 *
	 * @param builder the builder to fence
	 * @param screen the resolver that screens every address
	 */
	public static void install(final HttpClientBuilder builder, final DnsResolver screen) {
		// Only the extended builder accepts a connection-manager factory. Any other builder is
		// fenced by the DNS resolver alone.
		if (builder instanceof ExtendedHttpClientBuilder) {
			((ExtendedHttpClientBuilder) builder).setConnectionManagerFactory((operator, connections) -> {
				// The screening operator wraps whichever operator lavaplayer hands the factory, so
				// sockets are still opened by that operator.
				final PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(new Screening(operator, screen), connections, CONNECTION_TTL_SECONDS,
						TimeUnit.SECONDS);
				// With a total of 3000 and 1500 per route, only two routes can reach the per-route
				// cap before the total cap takes over.
				manager.setMaxTotal(3000);
				manager.setDefaultMaxPerRoute(1500);
				return manager;
			});
		}
		// This runs for every builder. A plain builder is screened here only; the extended one is
		// screened both here and in the operator.
		builder.setDnsResolver(screen);
	}

	/**
	 * Wraps the pool's real operator so every connect resolves the host through the screen first, records the
	 * screened addresses, then delegates the actual socket work untouched.
	 */
	private record Screening(HttpClientConnectionOperator operator, DnsResolver screen) implements HttpClientConnectionOperator {
		@Override
		public void connect(final ManagedHttpClientConnection connection, final HttpHost host, final InetSocketAddress localAddress, final int connectTimeout, final SocketConfig socketConfig,
				final HttpContext context) throws IOException {
			final InetAddress[] addresses;
			if (host.getAddress() != null) {
				// The host carries an address already: screen it, and accept it only if the screen hands back that same address.
				addresses = screen.resolve(host.getAddress().getHostAddress());
				// An empty answer is refused instead of being indexed. Only the first screened
				// address is compared.
				if (addresses.length == 0 || !addresses[0].equals(host.getAddress())) {
					throw new PrivateAddressRefusedException(host.getAddress().getHostAddress() + " was refused", false);
				}
			} else {
				addresses = screen.resolve(host.getHostName());
			}
			// The screened addresses are recorded before delegating, so the connect below finds
			// them in the context.
			ExtendedConnectionOperator.setResolvedAddresses(context, host, addresses);

			operator.connect(connection, host, localAddress, connectTimeout, socketConfig, context);
		}

		@Override
		public void upgrade(final ManagedHttpClientConnection connection, final HttpHost host, final HttpContext context) throws IOException {
			// Upgrade works on a connection that connect has already opened, and so already
			// screened. It passes straight through.
			operator.upgrade(connection, host, context);
		}
	}
}
