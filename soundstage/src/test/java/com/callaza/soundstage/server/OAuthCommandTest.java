/*
 * Drives the oauth subcommand through the server's command dispatcher as two players, while a
 * local HTTP server answers the device-code and token requests of the sign-in flow. The endpoint
 * property points at that server only for this test. The handler records each request and hands
 * out queued token replies, one per poll. The test therefore checks the order of the calls as well
 * as the chat messages and the saved refresh token.
 */
package com.callaza.soundstage.server;

import static com.callaza.soundstage.server.ServerHost.HOST;
import static com.callaza.soundstage.server.ServerHost.as;
import static com.callaza.soundstage.server.ServerHost.await;
import static com.callaza.soundstage.server.ServerHost.onServer;
import static com.callaza.soundstage.server.ServerHost.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.config.SoundstageConfigSpec;
import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.config.Configs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * {@code /soundstage oauth} typed by players. YouTube's sign-in service is a stand-in on loopback, named by
 * {@code youtube.oauth.endpoint} for both the device code and the token poll.
 */
class OAuthCommandTest {

    /**
     * Runs on the server thread with the player's own command source, so that player's permission
     * level decides whether the command exists for them; the null return only satisfies the
     * Supplier.
     */
    private static void type(ServerPlayer player, String command) {
        onServer(() -> {
            HOST.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            return null;
        });
    }

    @Test
    void anOperatorSignsInThroughTheTokenPollAndOthersAreRefused() throws IOException {
        // Filled on the HTTP server's handler thread and read on the test thread, hence a
        // thread-safe list.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Each token poll takes the next reply: the first sign-in gets pending and then the
        // refresh token, and the later sign-in gets only the denial.
        Queue<String> tokenReplies = new ConcurrentLinkedQueue<>(List.of("{\"error\":\"authorization_pending\"}",
                "{\"refresh_token\":\"stand-in-refresh\"}", "{\"error\":\"access_denied\"}"));
        // Port 0 lets the system pick a free port, which is read back below to build the endpoint.
        HttpServer signIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        signIn.createContext("/oauth/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(exchange.getRequestMethod() + " " + path);
            // Device-code requests always get the same code with a one-second interval; every
            // other path under the context counts as a token poll.
            byte[] body = (path.endsWith("/device/code") ? "{\"device_code\":\"dc\",\"user_code\":\"UC-1\","
                    + "\"verification_url\":\"http://127.0.0.1/device\",\"interval\":1}" : tokenReplies.poll())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        signIn.start();
        String before = System.getProperty("youtube.oauth.endpoint");
        System.setProperty("youtube.oauth.endpoint", "http://127.0.0.1:" + signIn.getAddress().getPort() + "/oauth/");
        try {
            ServerPlayer guest = as("SrvNotOp", 0);
            type(guest, "/soundstage oauth");
            // At permission level 0 the command is refused as if it were not there; the player's
            // messages are printed if this fails.
            assertTrue(told(guest, "Unknown or incomplete command"), guest.messages().toString());

            ServerPlayer op = as("SrvOp", 4);
            type(op, "/soundstage oauth");
            assertTrue(told(op, "Initiating YouTube OAuth flow..."));
            await("the token", () -> told(op, "Successfully authenticated YouTube OAuth!"));
            // authorization_pending polled again
            assertEquals(List.of("POST /oauth/device/code", "POST /oauth/token", "POST /oauth/token"), asked);
            // The token is held in the running config and also written to the config file on disk.
            assertEquals("stand-in-refresh", SoundstageConfig.getOauthRefreshToken());
            assertTrue(Files.readString(Configs.file(SoundstageConfigSpec.SPEC)).contains("stand-in-refresh"));

            // A new sign-in asks for a fresh device code, and the only reply left in the queue is
            // the denial.
            type(op, "/soundstage oauth");
            await("the refusal", () -> told(op, "OAuth access denied."));
        } finally {
            // Restores the property as it was, clearing it when none was set.
            if (before == null) System.clearProperty("youtube.oauth.endpoint");
            else System.setProperty("youtube.oauth.endpoint", before);
            signIn.stop(0);
        }
    }
}
