package com.callaza.soundstage.core;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.conn.DnsResolver;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.conn.SystemDefaultDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DNS resolver that fails closed: it keeps only the resolved addresses that pass its test, and refuses the host
 * when none does. A resolver built for a platform source also warns, once per host, that the server's DNS
 * answered with non-public addresses.
 */
public final class ScreenedDnsResolver implements DnsResolver {
	private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

	/**
	 * Hosts already warned about, shared by every instance. Once 256 hosts are in the set, no more
	 * warnings are logged, but refusals still throw.
	 */
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
	private static final int MAX_WARNED = 256;

	private final DnsResolver underlying;
	private final Predicate<InetAddress> permitted;
	// Null for the operator resolver; a platform name makes a refusal warn about the server's DNS.
	private final String platform;

	public ScreenedDnsResolver(DnsResolver underlying, Predicate<InetAddress> permitted) {
		this(underlying, permitted, null);
	}

	private ScreenedDnsResolver(DnsResolver underlying, Predicate<InetAddress> permitted, String platform) {
		this.underlying = underlying;
		this.permitted = permitted;
		this.platform = platform;
	}

	/**
	 * The operator resolver uses system DNS and has no platform name, so its refusals throw
	 * without logging.
	 */
	public static ScreenedDnsResolver publicOnly() {
		return new ScreenedDnsResolver(SystemDefaultDnsResolver.INSTANCE, UrlPolicy::isPubliclyRoutable);
	}

	/**
	 * The resolver for the named platform source. It refuses every non-public address, and warns when a host
	 * resolves only to such addresses.
	 */
	public static ScreenedDnsResolver platform(String platform) {
		return platform(platform, SystemDefaultDnsResolver.INSTANCE);
	}

	/** The platform resolver over a given underlying resolver. */
	static ScreenedDnsResolver platform(String platform, DnsResolver underlying) {
		return new ScreenedDnsResolver(underlying, UrlPolicy::isPubliclyRoutable, platform);
	}

	@Override
	public InetAddress[] resolve(String host) throws UnknownHostException {
		// Anything the underlying resolver throws passes through unscreened. Only a successful
		// answer is filtered.
		InetAddress[] resolved = underlying.resolve(host);
		List<InetAddress> kept = new ArrayList<>();
		for (InetAddress address : resolved) {
			// Addresses that pass keep the order the underlying resolver gave them.
			if (permitted.test(address)) kept.add(address);
		}
		if (!kept.isEmpty()) {
			return kept.toArray(new InetAddress[0]);
		}
		// The operator refusal carries false as its flag; the platform refusal below carries true.
		if (platform == null) throw new PrivateAddressRefusedException(host
				+ " resolves only to non-public addresses, which Soundstage fetches from only for an operator, and only with "
				+ "allowPrivateNetworkHosts=true.", false);
		// A screen refusal is not a DNS failure, and the two have different fixes. Say which one this is, once per
		// host, with the addresses.
		String addresses = Arrays.toString(Arrays.stream(resolved).map(InetAddress::getHostAddress).toArray());
		// The size check comes first so a full set is never added to. add returns false for a host
		// already present, so each host warns only once.
		if (WARNED.size() < MAX_WARNED && WARNED.add(host)) {
			LOGGER.warn("Soundstage: the {} source refused {}, which resolved only to non-public addresses {}. A platform never needs"
					+ " a private address, so the usual cause is this server's DNS: a fake-IP DNS proxy (Clash, mihomo, sing-box, Surge"
					+ " in TUN mode) answers every name from 198.18.0.0/15, and then every platform load fails. Give the server a real"
					+ " resolver, or exclude it from the proxy's fake-IP mode.", platform, host, addresses);
		}
		throw new PrivateAddressRefusedException(host + " resolves only to non-public addresses " + addresses + ", which the "
				+ platform + " source never fetches from.", true);
	}
}
