/*
 * Hands the client a verification URL and a user code from the server, as two plain strings
 * written and read in that order. Its codec is built with class_8710.method_56484 over class_9129.
 * Lombok's @Getter generates getters for the two public fields.
 */
package com.callaza.soundstage.network;

import lombok.Getter;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

@Getter
public class OAuthRequestS2CPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "oauth_request");

    public static final class_8710.class_9154<OAuthRequestS2CPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_9129, OAuthRequestS2CPacket> STREAM_CODEC =
            class_8710.method_56484(
                    (packet, buf) -> packet.toBytes(buf),
                    OAuthRequestS2CPacket::new
            );

    public final String verificationUrl;
    public final String userCode;

    public OAuthRequestS2CPacket(String verificationUrl, String userCode) {
        this.verificationUrl = verificationUrl;
        this.userCode = userCode;
    }

    /**
     * Reads the two strings in the order toBytes writes them. No maximum length is passed here,
     * unlike the limited reads of the now-playing and browse-reply packets.
     */
    public OAuthRequestS2CPacket(class_2540 buf) {
        this.verificationUrl = buf.method_19772();
        this.userCode = buf.method_19772();
    }

    public void toBytes(class_2540 buf) {
        buf.method_10814(verificationUrl);
        buf.method_10814(userCode);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
