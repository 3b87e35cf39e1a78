/*
 * Registers an operator-only "soundstage oauth" command and runs YouTube's OAuth device-code
 * sign-in for the player who ran it. The command handler only checks that a player is behind the
 * call, then triggerOAuthFlow starts a background thread. That thread fetches a device code from
 * the YouTube source's OAuth handler and shows the verification address and user code to the
 * player. It then polls the token endpoint through fetchRefreshTokenRaw until a refresh token or a
 * final error arrives. A received token is saved to the config and handed to the live YouTube
 * source, and every result reaches the player as a chat message.
 */
package com.callaza.soundstage.command;

import com.mojang.brigadier.CommandDispatcher;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;
import com.callaza.soundstage.util.Players;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.CloseableHttpResponse;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.client.methods.HttpPost;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.entity.ContentType;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.entity.StringEntity;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.client.CloseableHttpClient;
import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.client.HttpClients;
import dev.calbevel.armalib.platform.Operators;
import dev.calbevel.armalib.platform.network.Network;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.http.YoutubeOauth2Handler;

import java.io.IOException;
import java.net.URI;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

import org.slf4j.LoggerFactory;

public class SoundstageCommand {
    /**
     * The literal chain soundstage → oauth is guarded by Operators.requirement(), so a source that
     * fails it never reaches the executes block.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 context, class_2170.class_5364 selection) {
        dispatcher.register(class_2170.method_9247("soundstage")
            .requires(Operators.requirement())
            .then(class_2170.method_9247("oauth")
                .executes(ctx -> {
                    class_2168 source = ctx.getSource();
                    class_3222 player = source.method_44023();
                    if (player != null) {
                        triggerOAuthFlow(player, true);
                    } else {
                        source.method_45068(class_2561.method_43470("This command must be run by a player."));
                    }
                    // Returns 1 on both branches, so the command counts as run even when a
                    // non-player source got the refusal message.
                    return 1;
                })));
    }

    /**
     * isCommand only decides whether the opening chat line is sent; the rest of the flow is the
     * same for any caller.
     */
    public static void triggerOAuthFlow(class_3222 player, boolean isCommand) {
        if (isCommand) {
            player.method_64398(class_2561.method_43470("Initiating YouTube OAuth flow..."));
        }
        // The flow runs off the calling thread because the device-code fetch, each token poll and
        // the sleeps between polls all block.
        Thread oauthThread = new Thread(() -> {
            try {
                YoutubeAudioSourceManager youtube = AudioManager.get().getYoutubeSource();
                if (youtube == null) {
                    player.method_64398(class_2561.method_43470("YouTube is disabled in this server's Soundstage config, "
                        + "so there is nothing to sign in to."));
                    return;
                }
                YoutubeOauth2Handler handler = youtube.getOauth2Handler();
                // Step 1: Fetch device code
                JsonBrowser response = handler.fetchDeviceCode();
                String verificationUrl = response.get("verification_url").text();
                String userCode = response.get("user_code").text();
                String deviceCode = response.get("device_code").text();
                // The response gives the poll interval in seconds, so it is scaled to
                // milliseconds: an interval of 5 becomes 5000, and a missing or zero value falls
                // back to 5000.
                long interval = response.get("interval").asLong(0) * 1000;
                if (interval == 0) interval = 5000;

                if (Players.level(player).method_8503().method_3724()) {
                    // Singleplayer: show the code on the client
                    Network.sendToPlayer(player, new OAuthRequestS2CPacket(verificationUrl, userCode));
                } else {
                    // Dedicated server: Output clickable chat
                    class_2558 clickEvent = null;
                    try {
                        // URI.create rejects malformed text with IllegalArgumentException; the
                        // address is then still shown, only without a click action.
                        clickEvent = new class_2558.class_10608(URI.create(verificationUrl));
                    } catch (IllegalArgumentException constructorException) {
                        // Fall through with null click event
                    }

                    // The user code gets a copy-to-clipboard click and a hover hint, so the player
                    // can paste it on the verification page.
                    class_2558 copyEvent = new class_2558.class_10606(userCode);
                    class_2568 hoverUrl = new class_2568.class_10613(class_2561.method_43470("Click to copy"));

                    class_2561 message = class_2561.method_43470("YouTube OAuth: Please go to ")
                        .method_10852(class_2561.method_43470(verificationUrl)
                            .method_27696(class_2583.field_24360.method_36139(0x00AFFF).method_10958(clickEvent)))
                        .method_10852(class_2561.method_43470(" and enter code "))
                        .method_10852(class_2561.method_43470(userCode)
                            .method_27696(class_2583.field_24360.method_36139(0xFFD700).method_10958(copyEvent).method_10949(hoverUrl)));

                    player.method_64398(message);
                }

                // This inner try keeps polling failures apart from setup failures: polling errors
                // are logged and tell the player to retry, while setup errors caught further down
                // only message the player.
                try {
                    // Step 2: Poll for refresh token
                    while (true) {
                        JsonBrowser tokenResponse = fetchRefreshTokenRaw(deviceCode);

                        if (!tokenResponse.get("error").isNull()) {
                            String error = tokenResponse.get("error").text();
                            // Both errors mean "keep waiting"; slow_down also widens the interval
                            // for every later poll, so two of them take 5000 ms to 15000 ms.
                            if (error.equals("authorization_pending") || error.equals("slow_down")) {
                                if (error.equals("slow_down")) {
                                    interval += 5000;
                                }
                                Thread.sleep(interval);
                                continue;
                            } else if (error.equals("expired_token")) {
                                player.method_64398(class_2561.method_43470("OAuth token expired! Run the command again."));
                                break;
                            } else if (error.equals("access_denied")) {
                                player.method_64398(class_2561.method_43470("OAuth access denied."));
                                break;
                            } else {
                                player.method_64398(class_2561.method_43470("Unhandled OAuth error: " + error));
                                break;
                            }
                        }

                        // Reached only when the response has no error field, so the token text is
                        // taken as the success result.
                        String refreshToken = tokenResponse.get("refresh_token").text();
                        // The token is saved to the config before it is applied to the running
                        // YouTube source.
                        SoundstageConfig.setOauthRefreshToken(refreshToken);
                        AudioManager.get().getYoutubeSource().useOauth2(refreshToken, true);
                        player.method_64398(class_2561.method_43470("Successfully authenticated YouTube OAuth!"));
                        break;
                    }
                } catch (Exception e) {
                    LoggerFactory.getLogger("Soundstage").warn("OAuth polling failed", e);
                    player.method_64398(class_2561.method_43470("OAuth polling failed: " + e.getMessage() + ". Run the command again."));
                }
            } catch (Exception e) {
                player.method_64398(class_2561.method_43470("Failed to initiate OAuth: " + e.getMessage()));
            }
        }, "Soundstage-OAuth-" + player.method_5667().toString());
        // Marked as a daemon so a poll that is still waiting does not keep the JVM alive at
        // shutdown.
        oauthThread.setDaemon(true);
        oauthThread.start();
    }

    private static JsonBrowser fetchRefreshTokenRaw(String deviceCode) throws IOException {
        // The request body is built by string concatenation, with the device code placed between
        // quotes as the code field.
        String requestJson = "{" +
                "\"client_id\":\"YOUR_CLIENT_ID\"," +
                "\"client_secret\":\"YOUR_CLIENT_SECRET\"," +
                "\"code\":\"" + deviceCode + "\"," +
                "\"grant_type\":\"http://oauth.net/grant_type/device/1.0\"" +
                "}";

        HttpPost request = new HttpPost("https://www.youtube.com/o/oauth2/token");
        StringEntity body = new StringEntity(requestJson, ContentType.APPLICATION_JSON);
        request.setEntity(body);

        // Each poll creates a fresh default client and closes both the client and the response
        // after parsing; the body is parsed whatever the status, so error payloads reach the
        // caller's error check.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            return JsonBrowser.parse(response.getEntity().getContent());
        }
    }
}
