/*
 * Payload naming a receiver block, a speaker block and a channel-mode string, with Lombok
 * generating the all-fields constructor in declaration order, so reordering the three fields
 * changes that constructor's parameter order. STREAM_CODEC encodes through write and decodes
 * through the buffer constructor, which handle the same three fields in the same order.
 */
package com.callaza.soundstage.network;

import lombok.AllArgsConstructor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

@AllArgsConstructor
public class SpeakerRoutingC2SPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_routing_c2s");
    public static final Type<SpeakerRoutingC2SPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SpeakerRoutingC2SPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpeakerRoutingC2SPacket::write, SpeakerRoutingC2SPacket::new);

    public final BlockPos receiverPos;
    public final BlockPos speakerPos;
    public final String channelMode;

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public SpeakerRoutingC2SPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        this.speakerPos = buf.readBlockPos();
        // readUtf without a limit accepts strings up to the buffer's default maximum of 32767
        // characters.
        this.channelMode = buf.readUtf();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        buf.writeBlockPos(speakerPos);
        buf.writeUtf(channelMode);
    }
}
