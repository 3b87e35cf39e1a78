package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Server to client: sharing state changed for a receiver's live input.
 *
 * <ul>
 *   <li><b>started</b> — a sharing session began;</li>
 *   <li><b>ended</b> — the sharing session ended;</li>
 *   <li><b>refused</b> — a request to share was refused.</li>
 * </ul>
 *
 * <p>{@code shareId} identifies the sharing session, or is {@link #NO_SHARE} for refusals.
 */
public class LiveInputStateS2CPacket implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "live_input_state_s2c");
    public static final Type<LiveInputStateS2CPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, LiveInputStateS2CPacket> STREAM_CODEC = StreamCodec.ofMember(
            LiveInputStateS2CPacket::write,
            LiveInputStateS2CPacket::new
    );

    /** Sentinel share id carried by refusals: no session was minted. */
    public static final long NO_SHARE = -1L;

    public final BlockPos pos;
    public final long shareId;
    /**
     * True only for started; ended and refused both carry false, so an ended packet needs a real
     * share id to be told apart from a refusal.
     */
    public final boolean sharing;

    /**
     * Private: instances come only from started, ended, refused and the codec.
     */
    private LiveInputStateS2CPacket(BlockPos pos, long shareId, boolean sharing) {
        this.pos = pos;
        this.shareId = shareId;
        this.sharing = sharing;
    }

    public static LiveInputStateS2CPacket started(BlockPos pos, long shareId) {
        return new LiveInputStateS2CPacket(pos, shareId, true);
    }

    public static LiveInputStateS2CPacket ended(BlockPos pos, long shareId) {
        return new LiveInputStateS2CPacket(pos, shareId, false);
    }

    /** A refused start is not addressed to any session. */
    public static LiveInputStateS2CPacket refused(BlockPos pos) {
        return new LiveInputStateS2CPacket(pos, NO_SHARE, false);
    }

    private LiveInputStateS2CPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // Written as a raw long, so NO_SHARE round-trips unchanged as -1.
        this.shareId = buf.readLong();
        this.sharing = buf.readBoolean();
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeLong(this.shareId);
        buf.writeBoolean(this.sharing);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
