/*
 * Carries a verification URL and a user code as a payload, written by toBytes and read back by the
 * buffer constructor in the same order. Lombok supplies getters and a two-string constructor in
 * field order, and neither string has a cap here beyond the buffer's default string limit.
 */
package com.callaza.soundstage.network;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

@Getter
@AllArgsConstructor
public class OAuthRequestS2CPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "oauth_request");
    public static final Type<OAuthRequestS2CPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, OAuthRequestS2CPacket> STREAM_CODEC = CustomPacketPayload.codec(
            (packet, buf) -> packet.toBytes(buf),
            buf -> new OAuthRequestS2CPacket(buf)
    );

    public final String verificationUrl;
    public final String userCode;

    public OAuthRequestS2CPacket(FriendlyByteBuf buf) {
        this.verificationUrl = buf.readUtf();
        this.userCode = buf.readUtf();
    }

    /**
     * URL goes first, then the code; changing the order on only one side would swap the two values
     * on arrival.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUtf(verificationUrl);
        buf.writeUtf(userCode);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
