/*
 * Turns a received OAuth request packet into an OAuthScreen showing its verification URL and user
 * code, replacing the current screen.
 */
package com.callaza.soundstage.client;

import com.callaza.soundstage.client.gui.OAuthScreen;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;

import net.minecraft.client.Minecraft;

public class ClientNetworkHandler {
    public static void handleOAuthRequest(OAuthRequestS2CPacket packet) {
        Minecraft.getInstance().setScreen(new OAuthScreen(packet.getVerificationUrl(), packet.getUserCode()));
    }
}
