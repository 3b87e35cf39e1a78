package com.callaza.soundstage.server;

import static com.callaza.soundstage.server.ServerHost.HOST;
import static com.callaza.soundstage.server.ServerHost.as;
import static com.callaza.soundstage.server.ServerHost.await;
import static com.callaza.soundstage.server.ServerHost.onServer;
import static com.callaza.soundstage.server.ServerHost.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * {@code /soundstage oauth} typed by players. YouTube's sign-in service is a stand-in on loopback; it refuses the
 * device code, so the flow ends before the token poll (which goes to a fixed youtube.com address).
 */
class OAuthCommandTest {

    private static void type(ServerPlayer player, String command) {
        onServer(() -> {
            HOST.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            return null;
        });
    }

    @Test
    void anOperatorStartsTheSignInAndOthersAreRefused() throws IOException {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer signIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        signIn.createContext("/oauth/", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        signIn.start();
        String before = System.getProperty("youtube.oauth.endpoint");
        System.setProperty("youtube.oauth.endpoint", "http://127.0.0.1:" + signIn.getAddress().getPort() + "/oauth/");
        try {
            ServerPlayer guest = as("SrvNotOp", 0);
            type(guest, "/soundstage oauth");
            assertTrue(told(guest, "Unknown or incomplete command"), guest.messages().toString());

            ServerPlayer op = as("SrvOp", 4);
            type(op, "/soundstage oauth");
            assertTrue(told(op, "Initiating YouTube OAuth flow..."));
            await("the flow to report", () -> told(op, "Failed to initiate OAuth"));
            assertTrue(told(op, "invalid_client"), op.messages().toString());
            assertEquals(1, asked.size());
            assertTrue(asked.get(0).startsWith("POST /oauth/device/code"), asked.get(0));
        } finally {
            if (before == null) System.clearProperty("youtube.oauth.endpoint");
            else System.setProperty("youtube.oauth.endpoint", before);
            signIn.stop(0);
        }
    }
}
