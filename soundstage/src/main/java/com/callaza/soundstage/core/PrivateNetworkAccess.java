package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Who may load from the private network, and what a refused player is told. Only an operator, and
 * only with allowPrivateNetworkHosts on, gets an {@link AdmittedReference}, which the admitted HTTP
 * source alone loads; every other request lands on sources whose resolvers refuse non-public
 * addresses, redirects and playlist entries included.
 */
public final class PrivateNetworkAccess {

    private static final Pattern SCHEME = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*):");
    /** A last label in one of the numeric forms a URL parser reads the whole host as IPv4 from. */
    private static final Pattern NUMERIC_LABEL = Pattern.compile("[0-9]+|0x[0-9a-f]*");
    /** One part of a dotted quad as written in full: 0 to 255, no leading zero. */
    private static final Pattern QUAD_PART = Pattern.compile("0|[1-9][0-9]{0,2}");
    private static final Pattern NAME_LABEL = Pattern.compile("[a-z0-9_-]{1,63}");

    private PrivateNetworkAccess() {
    }

    /**
     * Whether an http(s) URL's host is written in a form the address screen cannot judge the same
     * way every parser on the way would: shortened, hexadecimal, octal or single-number IPv4, a
     * zoned or malformed IPv6 literal, percent-escapes, a backslash or a second {@code @} in the
     * authority, a bad port or an empty label. Identifiers that are not http(s) URLs, such as
     * searches and media names, are not hosts and answer false.
     */
    public static boolean unreadableHost(String url) {
        if (url == null) return false;
        String s = url.strip();
        var scheme = SCHEME.matcher(s);
        if (!scheme.find()) return false;
        String name = scheme.group(1).toLowerCase(Locale.ROOT);
        if (!name.equals("http") && !name.equals("https")) return false;
        String rest = s.substring(scheme.end());
        if (!rest.startsWith("//")) return true;
        int end = rest.length();
        for (int i = 2; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String authority = rest.substring(2, end);
        if (authority.indexOf('\\') >= 0 || authority.indexOf('@') != authority.lastIndexOf('@')) return true;
        String hostAndPort = authority.substring(authority.indexOf('@') + 1);
        String host;
        String port;
        if (hostAndPort.startsWith("[")) {
            int close = hostAndPort.indexOf(']');
            if (close < 0) return true;
            host = hostAndPort.substring(0, close + 1);
            String after = hostAndPort.substring(close + 1);
            if (!after.isEmpty() && !after.startsWith(":")) return true;
            port = after.isEmpty() ? "" : after.substring(1);
            if (!readableIpv6(host.substring(1, close))) return true;
        } else {
            int colon = hostAndPort.indexOf(':');
            host = colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
            port = colon < 0 ? "" : hostAndPort.substring(colon + 1);
            if (!readableName(host)) return true;
        }
        // An empty port means the default, as in "host:/path".
        return !port.isEmpty() && (!port.matches("[0-9]{1,5}") || Integer.parseInt(port) > 65535);
    }

    /**
     * The reference to load {@code url} through. allowPrivate is the setting read once for the
     * request, so messageFor judges a refusal by the same value.
     */
    public static AudioReference reference(String url, boolean allowPrivate, boolean operator) {
        AudioReference plain = new AudioReference(url, null);
        return allowPrivate && operator ? AdmittedReference.of(plain) : plain;
    }

    /**
     * The text a player is shown when {@code e} comes from a private-network refusal anywhere in
     * its cause chain, or null when it does not.
     */
    public static String messageFor(FriendlyException e, boolean allowPrivate) {
        PrivateAddressRefusedException refusal = null;
        // Bounded, so a cause chain that loops cannot hang the server thread.
        Throwable cause = e;
        for (int depth = 0; cause != null && depth < 32 && refusal == null; depth++, cause = cause.getCause()) {
            if (cause instanceof PrivateAddressRefusedException refused) refusal = refused;
        }
        if (refusal == null) return null;
        if (refusal.platform()) {
            return "That link's host resolved only to private network addresses, which no public site does; "
                    + "this server's DNS is likely at fault, so tell its operator.";
        }
        return allowPrivate
                ? "That URL points into a private network; on this server only operators may play from there."
                : "That URL points into a private network, which this server does not play from.";
    }

    /** A host name, or a full dotted-quad IPv4 address. */
    private static boolean readableName(String host) {
        if (host.isEmpty() || host.indexOf('%') >= 0) return false;
        String ascii;
        try {
            // Non-ASCII names are checked in the form DNS will be asked for.
            ascii = IDN.toASCII(host).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // One trailing dot is a fully qualified name; the labels are read without it.
        if (ascii.endsWith(".")) ascii = ascii.substring(0, ascii.length() - 1);
        if (ascii.isEmpty() || ascii.length() > 253) return false;
        String[] labels = ascii.split("\\.", -1);
        // A parser reads the host as IPv4 once its last label is a number, so then only the
        // full four-part decimal form is taken: "127.1", "2130706433", "0x7f.0.0.1" and
        // "0177.0.0.1" are not.
        if (NUMERIC_LABEL.matcher(labels[labels.length - 1]).matches()) {
            if (labels.length != 4) return false;
            for (String label : labels) {
                if (!QUAD_PART.matcher(label).matches() || Integer.parseInt(label) > 255) return false;
            }
            return true;
        }
        for (String label : labels) {
            if (!NAME_LABEL.matcher(label).matches()) return false;
        }
        return true;
    }

    /** A bracketed IPv6 literal without a zone, in a form Java parses as one. */
    private static boolean readableIpv6(String literal) {
        if (literal.indexOf(':') < 0 || !literal.matches("[0-9A-Fa-f:.]+")) return false;
        try {
            // With brackets InetAddress only parses; a malformed literal throws without a lookup.
            InetAddress.getByName("[" + literal + "]");
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
