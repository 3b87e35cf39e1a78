package com.callaza.soundstage.client.video;

import com.callaza.soundstage.core.video.ReceiverCues;
import com.callaza.soundstage.network.SubtitlePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Client-side subtitle state. Receives the server-chosen, time-stamped cues
 * for each receiver ({@link SubtitlePacket}), applies them to a per-receiver
 * {@link ReceiverCues}, and answers the caption renderer with the cue active
 * "at most now" for a given clock. This registry stores only the server's cue
 * content, never a language.
 *
 * <p><strong>Threading.</strong> Written by the network/client thread
 * ({@link #handle}) and read on the render thread ({@link #activeText}).
 */
public final class ClientSubtitles {

    private ClientSubtitles() {}

    private static final Map<BlockPos, ReceiverCues> receivers = new HashMap<>();
    /**
     * Receivers an actual cue list was announced for (first non-reset packet with
     * a non-empty list) — gates the one-time INFO line per receiver so later
     * packets stay quiet.
     */
    private static final Set<BlockPos> announced = new HashSet<>();

    /**
     * Network/client thread: apply a cue payload (generation, reset flag and cues)
     * to the receiver's cues.
     */
    public static void handle(SubtitlePacket packet) {
        // Any packet, reset or not, creates the receiver's cues on first sight. Entries leave only
        // through clear.
        receivers.computeIfAbsent(packet.receiverPos, pos -> new ReceiverCues())
                .apply(packet.generation, packet.reset, packet.cues);
        // INFO once per receiver, on the first non-reset packet carrying cues.
        if (!packet.reset && !packet.cues.isEmpty() && announced.add(packet.receiverPos)) {
            LoggerFactory.getLogger("Soundstage").info(
                    "Soundstage: subtitles arriving for receiver {} ({} cues).",
                    packet.receiverPos.toShortString(), packet.cues.size());
        }
    }

    /** The cue text active at most now for the receiver and track-coordinate {@code trackMillis}, or {@code null} between cues / for an unknown id. Render thread. */
    @Nullable
    public static String activeText(BlockPos receiverPos, long trackMillis) {
        // An unknown receiver yields null, the same as a gap between cues.
        ReceiverCues cues = receivers.get(receiverPos);
        return cues == null ? null : cues.activeText(trackMillis);
    }

    /** Start of the cue active at most now — the caption's change key — or {@code null} between cues / for an unknown id. Render thread. */
    @Nullable
    public static Long startAt(BlockPos receiverPos, long trackMillis) {
        // Boxed so that null can mean no active cue, distinct from a cue starting at 0 ms.
        ReceiverCues cues = receivers.get(receiverPos);
        return cues == null ? null : cues.startAt(trackMillis);
    }

    /** The server generation of {@code receiverPos}'s cues, or {@code null} for an unknown id. Render thread. */
    @Nullable
    public static Integer generation(BlockPos receiverPos) {
        ReceiverCues cues = receivers.get(receiverPos);
        return cues == null ? null : cues.generation();
    }

    public static void clear() {
        receivers.clear();
        announced.clear();
    }
}
