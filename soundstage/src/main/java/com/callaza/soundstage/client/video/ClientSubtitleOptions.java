package com.callaza.soundstage.client.video;

import com.callaza.soundstage.network.SubtitleOptionsS2CPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Per-receiver subtitle options (language labels) received from the
 * server: the options a playing receiver advertises.
 *
 * <p><strong>Threading.</strong> Written by the network/client thread
 * ({@link #handle}) and read on the render thread ({@link #get}).
 */
public final class ClientSubtitleOptions {

    private ClientSubtitleOptions() {}

    private static final Map<BlockPos, SubtitleOptionsS2CPacket> receivers = new HashMap<>();

    /** Network/client thread: store (or clear) the receiver's current options. */
    public static void handle(SubtitleOptionsS2CPacket packet) {
        // An empty option list removes the entry, so get returns null rather than an empty packet.
        // A non-empty packet replaces the stored one with no generation check: the last one
        // received wins.
        if (packet.options().isEmpty()) {
            receivers.remove(packet.pos());
        } else {
            receivers.put(packet.pos(), packet);
        }
    }

    /** The options the receiver's subtitle tracks advertise, or {@code null} when it has none (or the id is {@code null}). Render thread. */
    @Nullable
    public static SubtitleOptionsS2CPacket get(@Nullable BlockPos receiverPos) {
        return receiverPos == null ? null : receivers.get(receiverPos);
    }

    public static void clear() {
        receivers.clear();
    }
}
