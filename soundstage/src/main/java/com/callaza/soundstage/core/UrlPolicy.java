package com.callaza.soundstage.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * URL allow/deny policy from pattern lists. Allow patterns, when present, define the only permitted
 * set; otherwise deny patterns block matches from the default everything-allowed set. All matching
 * is case-insensitive against the full URL string.
 *
 * <p>Also exposes an address guard: {@link #isPubliclyRoutable} rejects
 * loopback/link-local/private/multicast destinations, including private IPv4 embedded in IPv6
 * transition forms.
 */
public final class UrlPolicy {

    private final List<Pattern> allow;
    private final List<Pattern> deny;

    private UrlPolicy(List<Pattern> allow, List<Pattern> deny) {
        this.allow = allow;
        this.deny = deny;
    }

    public static UrlPolicy of(List<? extends String> allow, List<? extends String> deny) {
        return new UrlPolicy(compile(allow), compile(deny));
    }

    private static List<Pattern> compile(List<? extends String> patterns) {
        // An allow list whose patterns are all invalid also ends up empty, so allows() then falls
        // back to deny-only checking.
        if (patterns == null || patterns.isEmpty()) {
            return List.of();
        }
        List<Pattern> compiled = new ArrayList<>(patterns.size());
        for (String pattern : patterns) {
            try {
                compiled.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException ignored) {
                // An invalid pattern is skipped, not fatal.
            }
        }
        return List.copyOf(compiled);
    }

    /** Whether a URL passes this policy. */
    public boolean allows(String url) {
        // Null or blank URLs are rejected even when both lists are empty.
        if (url == null || url.isBlank()) {
            return false;
        }
        // A non-empty allow list decides alone, and the deny patterns are never consulted.
        if (!allow.isEmpty()) {
            for (Pattern pattern : allow) {
                // matches() must cover the whole URL, so a bare fragment such as "youtube" matches
                // nothing without surrounding wildcards.
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }
            return false;
        }
        for (Pattern pattern : deny) {
            if (pattern.matcher(url).matches()) {
                return false;
            }
        }
        return true;
    }

    /** Whether a value is a non-blank string that compiles as a pattern. */
    public static boolean isValidPattern(Object value) {
        if (!(value instanceof String pattern) || pattern.isBlank()) {
            return false;
        }
        try {
            Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /** Whether IPv6 bytes carry an IPv4 destination in NAT64/IPv4-mapped/compatible form. */
    private static boolean embedsIpv4(byte[] a) {
        // This is the 64:ff9b prefix, written as bytes 00 64 ff 9b.
        boolean nat64 = a[0] == 0 && a[1] == 100 && (a[2] & 0xFF) == 0xFF && (a[3] & 0xFF) == 0x9B;
        if (nat64 && isZero(a, 4, 12)) {
            return true; // 64:ff9b::/96
        }
        if (nat64 && a[4] == 0 && a[5] == 1) {
            return true; // 64:ff9b:1::/48
        }
        // This block also covers :: and ::1, but isPubliclyRoutable rejects those earlier through
        // its any-local and loopback checks.
        if (isZero(a, 0, 12)) {
            return true; // IPv4-compatible ::/96 (deprecated but still resolvable)
        }
        if (isZero(a, 0, 10) && (a[10] & 0xFF) == 0xFF && (a[11] & 0xFF) == 0xFF) {
            return true; // IPv4-mapped ::ffff:0:0/96
        }
        // This is the ::ffff:0:a.b.c.d form: bytes 8 and 9 are 0xFF, and bytes 0 to 7 and 10 to 11
        // are zero.
        return isZero(a, 0, 8) && (a[8] & 0xFF) == 0xFF && (a[9] & 0xFF) == 0xFF && isZero(a, 10, 12);
    }

    private static boolean isZero(byte[] a, int from, int to) {
        for (int i = from; i < to; i++) {
            if (a[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether an address is a globally routable unicast destination: not loopback, link-local,
     * private, multicast, carrier-grade NAT, reserved or benchmark space — and for IPv6, not a
     * transition form that embeds a non-public IPv4 address, nor unique-local.
     */
    public static boolean isPubliclyRoutable(InetAddress address) {
        if (address == null) {
            return false;
        }
        // Java's site-local check covers 10/8, 172.16/12, 192.168/16 and fec0::/10.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        // InetAddress normally turns IPv4-mapped addresses into 4-byte Inet4Address objects, so
        // those take this branch.
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            int b0 = bytes[0] & 0xFF;
            int b1 = bytes[1] & 0xFF;
            int b2 = bytes[2] & 0xFF;
            if (b0 == 100 && b1 >= 64 && b1 <= 127) return false; // 100.64.0.0/10 carrier-grade NAT
            if (b0 == 0) return false;                            // 0.0.0.0/8, incl. unspecified
            if (b0 >= 240) return false;                          // 240.0.0.0/4 reserved (incl. broadcast)
            if (b0 == 192 && b1 == 0 && b2 == 0) return false;    // 192.0.0.0/24
            if (b0 == 198 && (b1 == 18 || b1 == 19)) return false; // 198.18.0.0/15 benchmarking
            if (b0 == 169 && b1 == 254) return false;             // 169.254.0.0/16 link-local
            return true;
        }
        if (bytes.length == 16) {
            // Transition forms embed an IPv4 destination: NAT64 (64:ff9b::/96, 64:ff9b:1::/48),
            // IPv4-compatible (::/96) and IPv4-mapped (::ffff:x.x.x.x); check the embedded address.
            if (embedsIpv4(bytes)) {
                try {
                    byte[] v4 = new byte[]{bytes[12], bytes[13], bytes[14], bytes[15]};
                    // The recursion is one level deep, since the 4-byte address takes the IPv4
                    // branch.
                    return isPubliclyRoutable(InetAddress.getByAddress(v4));
                } catch (UnknownHostException e) {
                    return false; // unreachable: length is fixed above
                }
            }
            // Masking with 0xFE matches both fc and fd as the first byte.
            if ((bytes[0] & 0xFE) == 0xFC) return false; // fc00::/7 unique-local
        }
        return true;
    }
}
