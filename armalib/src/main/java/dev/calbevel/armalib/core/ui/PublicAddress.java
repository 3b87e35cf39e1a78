package dev.calbevel.armalib.core.ui;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Whether an address is on the public internet, so a URL handed to the client cannot point it at
 * loopback, the local network or other special-purpose ranges.
 */
public final class PublicAddress {

    private PublicAddress() {}

    /**
     * False for loopback, unspecified, link-local, private (RFC 1918), carrier-grade NAT
     * (100.64/10), unique-local (fc00::/7), multicast, documentation, benchmarking and other
     * reserved ranges; true for the rest of the global unicast space. IPv6 forms that carry an
     * IPv4 address (mapped, 6to4, NAT64) are judged by that address.
     */
    public static boolean isPubliclyRoutable(InetAddress address) {
        if (address instanceof Inet4Address) return isPublic4(address.getAddress());
        if (address instanceof Inet6Address) return isPublic6(address.getAddress());
        return false;
    }

    private static boolean isPublic4(byte[] b) {
        int a0 = b[0] & 0xFF;
        int a1 = b[1] & 0xFF;
        int a2 = b[2] & 0xFF;
        if (a0 == 0 || a0 == 10 || a0 == 127) return false;      // this network, private, loopback
        if (a0 == 100 && (a1 & 0xC0) == 64) return false;        // 100.64.0.0/10, carrier-grade NAT
        if (a0 == 169 && a1 == 254) return false;                // link-local
        if (a0 == 172 && (a1 & 0xF0) == 16) return false;        // 172.16.0.0/12
        if (a0 == 192 && a1 == 168) return false;                // 192.168.0.0/16
        if (a0 == 192 && a1 == 0 && (a2 == 0 || a2 == 2)) return false;  // IETF assignments, TEST-NET-1
        if (a0 == 192 && a1 == 88 && a2 == 99) return false;     // 6to4 relay anycast
        if (a0 == 198 && (a1 & 0xFE) == 18) return false;        // 198.18.0.0/15, benchmarking
        if (a0 == 198 && a1 == 51 && a2 == 100) return false;    // TEST-NET-2
        if (a0 == 203 && a1 == 0 && a2 == 113) return false;     // TEST-NET-3
        return a0 < 224;                                         // multicast, reserved, broadcast
    }

    private static boolean isPublic6(byte[] b) {
        // ::ffff:a.b.c.d (mapped) and 64:ff9b::a.b.c.d (NAT64) carry an IPv4 address in the last
        // four bytes.
        if (zero(b, 0, 10) && (b[10] & 0xFF) == 0xFF && (b[11] & 0xFF) == 0xFF) return isPublic4(tail(b, 12));
        if ((b[0] & 0xFF) == 0x00 && (b[1] & 0xFF) == 0x64 && (b[2] & 0xFF) == 0xFF && (b[3] & 0xFF) == 0x9B
                && zero(b, 4, 12)) {
            return isPublic4(tail(b, 12));
        }
        // Only 2000::/3 is global unicast; this drops ::, ::1, fc00::/7, fe80::/10, ff00::/8 and
        // the rest of the unassigned space.
        if ((b[0] & 0xE0) != 0x20) return false;
        int first = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
        int second = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        if (first == 0x2001 && second < 0x0200) return false;    // 2001::/23, IETF protocol assignments
        if (first == 0x2001 && second == 0x0DB8) return false;   // documentation
        if (first == 0x2002) return isPublic4(tail(b, 2));       // 6to4 names its IPv4 host next
        return true;
    }

    private static boolean zero(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) if (b[i] != 0) return false;
        return true;
    }

    private static byte[] tail(byte[] b, int from) {
        return new byte[] {b[from], b[from + 1], b[from + 2], b[from + 3]};
    }
}
