package com.callaza.soundstage.core.video;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves an upstream body over HTTP on a loopback port, under a random path.
 *
 * Each GET or HEAD request opens the upstream once from the requested byte
 * and streams its body as it arrives. When the upstream cannot serve a range,
 * the relay skips to the requested byte itself and answers from there.
 */
public final class LoopbackRelay implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * The loopback ports the relay never uses.
     */
    public static final Set<Integer> RESERVED_PORTS = Set.of(25565, 25575, 25600, 25610);

    /** The most connections served at once. */
    static final int MAX_CONNECTIONS = 4;
    /**
     * A request head longer than 8 KiB is refused.
     */
    private static final int MAX_HEAD_BYTES = 8 * 1024;
    /**
     * This applies to each read while the head arrives, not to the request as a whole.
     */
    private static final int HEAD_TIMEOUT_MILLIS = 10_000;
    private static final int COPY_BUFFER = 64 * 1024;

    /**
     * Only a single "bytes=N-" or "bytes=N-M" matches. Suffix ranges such as "bytes=-500", and
     * lists of ranges, are ignored, and the whole body is served.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)\\s*bytes\\s*=\\s*(\\d+)\\s*-\\s*(\\d*)\\s*");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger THREADS = new AtomicInteger();

    /**
     * Opens the upstream body from a byte, once per relayed request.
     */
    @FunctionalInterface
    public interface Upstream {
        /**
         * @param from the byte to begin at — zero for the whole file
         * @return the body and where it sits in the file
         * @throws IOException when the upstream cannot be opened
         */
        WebMediaFetch.Body open(long from) throws IOException;
    }

    private final ServerSocket server;
    private final String path;
    private final URI url;
    private final Upstream upstream;
    private final String name;
    /**
     * Handler threads remove their own sockets while close() may be iterating, so the set is a
     * concurrent one.
     */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;
    /**
     * Read by the acceptor and handler threads without locking.
     */
    private volatile boolean closed;

    private LoopbackRelay(ServerSocket server, Upstream upstream, String name) {
        this.server = server;
        this.upstream = upstream;
        this.name = name;

        // 16 random bytes give a 32-character hex path.
        var secret = new byte[16];
        RANDOM.nextBytes(secret);
        // A random path, so only whoever was given the URL can fetch from it.
        path = "/" + HexFormat.of().formatHex(secret);
        url = URI.create("http://127.0.0.1:" + server.getLocalPort() + path);
        // The thread is only created here; open() starts it once construction has finished.
        acceptor = daemon("Soundstage-WebRelay-accept", this::acceptLoop);
    }

    /**
     * Opens a relay and starts serving it.
     *
     * @param upstream opens the body for every request
     * @param name     identifies the relay in log messages
     * @return the running relay, to be closed when no longer needed
     * @throws IOException when no port outside the reserved ones could be bound
     */
    public static LoopbackRelay open(Upstream upstream, String name) throws IOException {
        var server = bind();
        var relay = new LoopbackRelay(server, upstream, name);
        relay.acceptor.start();
        return relay;
    }

    private static ServerSocket bind() throws IOException {
        // Bind on loopback only, to an ephemeral port; a reserved port is
        // given back and another tried, up to eight times.
        var loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        // At most eight binds are tried before giving up.
        for (int attempt = 0; attempt < 8; ++attempt) {
            var server = new ServerSocket();
            try {
                // Port 0 asks for an ephemeral port; the backlog is 4.
                server.bind(new InetSocketAddress(loopback, 0), 4);
            } catch (IOException e) {
                // A failed bind is not retried; the socket is closed and the error passed on.
                server.close();
                throw e;
            }
            if (!RESERVED_PORTS.contains(server.getLocalPort())) {
                return server;
            }
            server.close();
        }
        throw new IOException("no loopback port outside the reserved ones");
    }

    /** Where a local player may fetch the body while the relay stands. */
    public URI url() {
        return url;
    }

    /**
     * Whether the address has the shape of a relay's URL.
     *
     * @param address the address at hand
     * @return {@code true} when the address is a relay's
     */
    public static boolean isRelayUrl(URI address) {
        return address != null
                && "http".equals(address.getScheme())
                && "127.0.0.1".equals(address.getHost())
                && address.getPort() > 0
                && !RESERVED_PORTS.contains(address.getPort())
                && address.getRawQuery() == null
                && address.getRawUserInfo() == null
                && address.getRawPath() != null
                && address.getRawPath().length() > 1;
    }

    @Override
    public void close() {
        // closed is set before the server socket closes, so the accept failure that closing causes
        // is not logged.
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        // Closing a socket unblocks a handler stuck in a read or a write; that handler's finally
        // then removes the socket from the set.
        for (var socket : open) {
            closeQuietly(socket);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (!closed) {
                    LOGGER.debug("Soundstage: the web relay for {} stopped accepting: {}", name, e.toString());
                }
                return;
            }
            // Only this thread adds to the set, so the size check cannot be outrun. Sockets over
            // the limit are closed without a response.
            if (closed || open.size() >= MAX_CONNECTIONS) {
                closeQuietly(socket);
            } else {
                // The socket is registered before its handler starts, so close() can reach it
                // either way.
                open.add(socket);
                var handler = daemon("Soundstage-WebRelay-" + THREADS.incrementAndGet(), () -> {
                    try {
                        serve(socket);
                    } finally {
                        open.remove(socket);
                        closeQuietly(socket);
                    }
                });
                try {
                    handler.start();
                } catch (RuntimeException | Error e) {
                    // The handler never ran, so the socket is released here.
                    open.remove(socket);
                    closeQuietly(socket);
                    // Rethrowing ends the accept loop.
                    throw e;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(HEAD_TIMEOUT_MILLIS);
            var in = socket.getInputStream();
            var out = socket.getOutputStream();

            var request = Request.read(in);
            // This covers a head that was malformed, too long, or cut off by the client closing.
            if (request == null) {
                respond(out, 400, "Bad Request", null);
                return;
            }
            // Only the path must match; the query is ignored.
            if (!request.path().equals(path)) {
                respond(out, 404, "Not Found", null);
                return;
            }
            // The method is compared case-sensitively.
            boolean head = request.method().equals("HEAD");
            if (!head && !request.method().equals("GET")) {
                respond(out, 405, "Method Not Allowed", "Allow: GET, HEAD\r\n");
                return;
            }

            // Opening and skipping through the upstream may take long, so no
            // timeout applies once the request has been read.
            socket.setSoTimeout(0);
            relay(request, head, out);
        } catch (IOException e) {
            if (!closed) {
                LOGGER.debug("Soundstage: the web relay for {} ended a request: {}", name, e.toString());
            }
        }
    }

    private void relay(Request request, boolean head, OutputStream out) throws IOException {
        long from = request.from();
        var last = request.to();

        WebMediaFetch.Body body;
        try {
            body = upstream.open(from);
        } catch (IOException e) {
            LOGGER.debug("Soundstage: the web relay for {} could not fetch from byte {}: {}",
                    name, from, e.getMessage());
            respond(out, 502, "Bad Gateway", null);
            return;
        }

        // The body is closed on every path, including 416 and HEAD.
        try (body) {
            var in = body.stream();
            long start = body.start();
            long total = body.total();
            if (total >= 0 && from >= total && from > 0) {
                respond(out, 416, "Range Not Satisfiable", "Content-Range: bytes */" + total + "\r\n");
                return;
            }
            if (!body.ranged() && from > 0) {
                // The upstream answered from the top; skip to the requested byte here.
                in.skipNBytes(from);
                // body.start() still gives the original position, so the skipped bytes come off
                // the length below.
                start = from;
            }

            // What is left of the body from where it stands, cut to the
            // request's own end; -1 when unknown.
            long available = body.length() < 0 ? -1 : body.length() - (start - body.start());
            long send = available;
            if (last >= 0) {
                // The end of a range is inclusive: a start of 400 and a last of 499 give 100
                // bytes.
                long wanted = last - start + 1;
                send = send < 0 ? wanted : Math.min(send, wanted);
            }

            var heading = new StringBuilder();
            heading.append("Content-Type: application/octet-stream\r\n");
            // Without a length, the body ends when the connection closes.
            if (send >= 0) {
                heading.append("Content-Length: ").append(send).append("\r\n");
            }
            int status;
            String phrase;
            // A from above 0 always gets 206, even when the relay did the skipping itself.
            if ((request.ranged() && (body.ranged() || last >= 0)) || from > 0) {
                status = 206;
                phrase = "Partial Content";
                // For example, a start of 400, a send of 600 and a total of 1000 give "bytes
                // 400-999/1000". An unknown total gives "*".
                String last2 = send >= 0 ? String.valueOf(start + send - 1)
                        : total >= 0 ? String.valueOf(total - 1) : "";
                heading.append("Content-Range: bytes ").append(start).append('-').append(last2)
                        .append('/').append(total >= 0 ? String.valueOf(total) : "*").append("\r\n");
            } else {
                status = 200;
                phrase = "OK";
            }
            if (body.ranged()) {
                heading.append("Accept-Ranges: bytes\r\n");
            }

            respond(out, status, phrase, heading.toString());
            if (head) {
                return;
            }

            copy(in, out, send);
            out.flush();
        }
    }

    /** Moves at most {@code limit} bytes of a body, or every byte of it when unbounded. */
    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER];
        long left = limit;
        while (left != 0) {
            // The min is at most 65,536, so the int cast cannot overflow.
            int want = left < 0 ? buffer.length : (int) Math.min(buffer.length, left);
            int n = in.read(buffer, 0, want);
            // An upstream that ends early leaves the response short, without an error.
            if (n < 0) {
                return;
            }
            out.write(buffer, 0, n);
            if (left > 0) {
                left -= n;
            }
        }
    }

    private static void respond(OutputStream out, int status, String reason, String headers) throws IOException {
        // Only responses without headers of their own declare an empty body. Every response closes
        // the connection, so there is one request per connection.
        var head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + (headers == null ? "Content-Length: 0\r\n" : headers)
                + "Connection: close\r\n"
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** The request line and the Range header, the only header which is read. */
    record Request(String method, String path, long from, long to, boolean ranged) {

        /**
         * Reads the request head through the blank line, up to
         * {@code MAX_HEAD_BYTES}; any body is not read.
         *
         * @return the request, or nothing when what arrived is not a request
         */
        static Request read(InputStream in) throws IOException {
            String head = readHead(in);
            if (head == null) {
                return null;
            }
            var lines = head.split("\r?\n");
            if (lines.length == 0) {
                return null;
            }
            // The request line must split into exactly three parts on single spaces.
            var first = lines[0].split(" ");
            if (first.length != 3 || !first[2].startsWith("HTTP/1.")) {
                return null;
            }
            var target = first[1];
            int query = target.indexOf('?');
            var path = query < 0 ? target : target.substring(0, query);

            long from = 0;
            long to = -1;
            boolean ranged = false;
            // Each Range header that matches overwrites the earlier one, so the last one wins.
            for (int i = 1; i < lines.length; ++i) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0) continue;
                if (!lines[i].substring(0, colon).strip().toLowerCase(Locale.ROOT).equals("range")) continue;
                var matcher = RANGE.matcher(lines[i].substring(colon + 1));
                if (!matcher.matches()) continue;
                try {
                    from = Long.parseLong(matcher.group(1));
                    to = matcher.group(2).isEmpty() ? -1 : Long.parseLong(matcher.group(2));
                    // For example, "bytes=500-" gives from 500 and to -1, while "bytes=500-499"
                    // falls back to the whole body.
                    ranged = to < 0 || to >= from;
                    if (!ranged) {
                        // An inverted range is ignored and the whole body served.
                        from = 0;
                        to = -1;
                    }
                } catch (NumberFormatException e) {
                    // Digits too long for a long are ignored.
                    from = 0;
                    to = -1;
                }
            }
            return new Request(first[0], path, from, to, ranged);
        }

        private static String readHead(InputStream in) throws IOException {
            var head = new ByteArrayOutputStream();
            int matched = 0;
            while (head.size() < MAX_HEAD_BYTES) {
                // Bytes are read one at a time, so nothing after the blank line is taken from the
                // stream.
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                head.write(b);
                // The head ends at the blank line after the header block,
                // whether lines end in \n alone or in \r\n.
                if (b == '\n') {
                    // \r does not reset the count, so "\r\n\r\n" and "\n\n" both end the head.
                    if (++matched == 2) {
                        return head.toString(StandardCharsets.US_ASCII);
                    }
                } else if (b != '\r') {
                    matched = 0;
                }
            }
            // A head filled to its cap without an end was not a head at all.
            return null;
        }
    }

    private static Thread daemon(String name, Runnable body) {
        var thread = new Thread(body, name);
        // Daemon threads do not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
