/*
 * Registers the `/soundstage oauth` command and runs YouTube's device-code sign-in for the calling
 * player. The command hands off to triggerOAuthFlow, which does its network work on a separate
 * daemon thread. That thread asks the YouTube source's OAuth handler for a device code, shows the
 * verification URL and user code to the player, then polls fetchRefreshTokenRaw until the token
 * endpoint returns a refresh token or a terminal error. A refresh token is stored through
 * SoundstageConfig and then handed to the live YouTube source so later requests use it.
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

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public class SoundstageCommand {

    /** The setting that points the device-code sign-in, token step included, at another OAuth endpoint. */
    private static final String TOKEN_ENDPOINT_PROPERTY = "youtube.oauth.endpoint";

    /**
     * Only the dispatcher is used; context and selection go unused here.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection selection) {
        // Every subcommand sits under this literal, so the requirement from
        // Operators.requirement() gates all of them.
        dispatcher.register(Commands.literal("soundstage")
            .requires(Operators.requirement())
            // `/soundstage oauth` runs the YouTube sign-in flow for the calling player.
            .then(Commands.literal("oauth")
                .executes(context1 -> {
                    CommandSourceStack source = context1.getSource();
                    // getPlayer() gives null when the source is not a player, such as the server
                    // console, which is why the branch below is needed.
                    ServerPlayer player = source.getPlayer();
                    if (player != null) {
                        triggerOAuthFlow(player, true);
                    } else {
                        source.sendSystemMessage(Component.literal("This command must be run by a player."));
                    }
                    // Returns 1 in both branches: the sign-in finishes later on its own thread, so
                    // this result says nothing about whether it succeeded.
                    return 1;
                })
            )
        );
    }

    /**
     * isCommand only controls the opening chat line; a caller can start the same flow without it.
     */
    public static void triggerOAuthFlow(ServerPlayer player, boolean isCommand) {
        if (isCommand) {
            player.sendSystemMessage(Component.literal("Initiating YouTube OAuth flow..."));
        }

        // The work runs off the calling thread because fetchDeviceCode and the polling loop block
        // on HTTP calls and on Thread.sleep for as long as the user takes to enter the code.
        Thread oauthThread = new Thread(() -> {
            try {
                YoutubeAudioSourceManager youtube = AudioManager.get().getYoutubeSource();
                // getYoutubeSource() is null when YouTube is turned off; returning here keeps
                // getOauth2Handler() from being called on null.
                if (youtube == null) {
                    player.sendSystemMessage(Component.literal(
                        "YouTube is disabled in this server's Soundstage config, so there is nothing to sign in to."));
                    return;
                }
                YoutubeOauth2Handler handler = youtube.getOauth2Handler();

                JsonBrowser response = handler.fetchDeviceCode();
                String verificationUrl = response.get("verification_url").text();
                String userCode = response.get("user_code").text();
                String deviceCode = response.get("device_code").text();
                // The response gives the poll interval in seconds and it is turned into
                // milliseconds, so 5 becomes 5000. A missing or zero value falls back to 5000 ms.
                long interval = response.get("interval").asLong(0) * 1000L;
                if (interval == 0) {
                    interval = 5000L;
                }

                // On a singleplayer server the URL and code go to the client as an
                // OAuthRequestS2CPacket; on any other server they are sent as a styled chat line
                // instead.
                if (Players.level(player).getServer().isSingleplayer()) {
                    Network.sendToPlayer(player, new OAuthRequestS2CPacket(verificationUrl, userCode));
                } else {
                    ClickEvent.OpenUrl clickEvent = null;
                    try {
                        clickEvent = new ClickEvent.OpenUrl(URI.create(verificationUrl));
                    } catch (IllegalArgumentException e) {
                        // A malformed URL is still shown, just not clickable.
                    }
                    
                    // Unlike the URL, which opens on click, the user code is copied to the
                    // clipboard on click, with a hover hint saying so.
                    ClickEvent copyEvent = new ClickEvent.CopyToClipboard(userCode);
                    HoverEvent hoverEvent = new HoverEvent.ShowText(Component.literal("Click to copy"));
                    
                    Component message = Component.literal("YouTube OAuth: Please go to ")
                            .append(Component.literal(verificationUrl).withStyle(Style.EMPTY.withColor(0x00AFFF).withClickEvent(clickEvent)))
                            .append(Component.literal(" and enter code "))
                            .append(Component.literal(userCode).withStyle(Style.EMPTY.withColor(0xFFD700).withClickEvent(copyEvent).withHoverEvent(hoverEvent)));
                            
                    player.sendSystemMessage(message);
                }

                try {
                    while (true) {
                        // Each pass makes one token request; the loop ends only on a break after
                        // success or a terminal error, or on an exception.
                        JsonBrowser tokenResponse = fetchRefreshTokenRaw(deviceCode);

                        // A response without an error field counts as success.
                        if (tokenResponse.get("error").isNull()) {
                            String refreshToken = tokenResponse.get("refresh_token").text();
                            // The token is saved to the settings first and then applied to the
                            // live YouTube source, so both stored configuration and current
                            // playback use it.
                            SoundstageConfig.setOauthRefreshToken(refreshToken);
                            AudioManager.get().getYoutubeSource().useOauth2(refreshToken, true);
                            
                            player.sendSystemMessage(Component.literal("Successfully authenticated YouTube OAuth!"));
                            break;
                        }

                        String error = tokenResponse.get("error").text();
                        // authorization_pending means the user has not finished yet. slow_down
                        // also raises the interval by 5000 ms for this and every later poll, so
                        // 5000 ms becomes 10000 ms after one slow_down.
                        if (error.equals("authorization_pending") || error.equals("slow_down")) {
                            if (error.equals("slow_down")) {
                                interval += 5000L;
                            }
                            Thread.sleep(interval);
                        } else if (error.equals("expired_token")) {
                            player.sendSystemMessage(Component.literal("OAuth token expired! Run the command again."));
                            break;
                        } else if (error.equals("access_denied")) {
                            player.sendSystemMessage(Component.literal("OAuth access denied."));
                            break;
                        } else {
                            player.sendSystemMessage(Component.literal("Unhandled OAuth error: " + error));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // This catch covers failures during polling, an interrupted sleep included,
                    // and logs the stack trace; the outer catch reports failures from before
                    // polling began, such as the device-code request.
                    LoggerFactory.getLogger("Soundstage").warn("OAuth polling failed", e);
                    player.sendSystemMessage(Component.literal("OAuth polling failed: " + e.getMessage() + ". Run the command again."));
                }
            } catch (Exception e) {
                player.sendSystemMessage(Component.literal("Failed to initiate OAuth: " + e.getMessage()));
            }
        }, "Soundstage-OAuth-" + player.getUUID().toString());
        
        // As a daemon thread, a sign-in still waiting on the user does not keep the JVM from
        // exiting.
        oauthThread.setDaemon(true);
        oauthThread.start();
    }
    
    /**
     * URI.resolve replaces the base's last path segment with "token": a base ending in '/' gains a
     * token segment, while the default already ends in a segment named token and so resolves to
     * itself.
     */
    private static JsonBrowser fetchRefreshTokenRaw(String deviceCode) throws IOException {
        // Exchanges the device code for a token through the device-code grant. The client id and
        // secret must be the ones the YouTube source itself uses, or it will not accept the token.
        String requestJson = "{"
            + "\"client_id\":\"YOUR_CLIENT_ID\","
            + "\"client_secret\":\"YOUR_CLIENT_SECRET\","
            + "\"code\":\"" + deviceCode + "\","
            + "\"grant_type\":\"http://oauth.net/grant_type/device/1.0\""
            + "}";

        // The system property names the OAuth endpoint's base (ending in '/'), whose "token" is asked instead.
        HttpPost request = new HttpPost(URI.create(System.getProperty(TOKEN_ENDPOINT_PROPERTY, "https://www.youtube.com/o/oauth2/token")).resolve("token"));
        // The body is sent as JSON with the device-code grant type, and the device code is placed
        // into it as given.
        StringEntity entity = new StringEntity(requestJson, ContentType.APPLICATION_JSON);
        request.setEntity(entity);

        // Both the client and the response are closed when this block ends, so JsonBrowser.parse
        // must read the whole body inside the try.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            return JsonBrowser.parse(response.getEntity().getContent());
        }
    }
}
