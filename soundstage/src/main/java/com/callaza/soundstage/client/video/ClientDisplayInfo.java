package com.callaza.soundstage.client.video;

import com.callaza.soundstage.network.DisplayInfoS2CPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Now-playing display info received from the server.
 *
 * <p><strong>Threading.</strong> Written by the network/client thread
 * ({@link #handle}) and read on the render/extraction paths
 * ({@link #get}). Lifecycle ends with {@link #clear}.
 */
public final class ClientDisplayInfo {

    private ClientDisplayInfo() {}

    /**
     * @param generation      the track-start generation this payload belongs to
     * @param pictureExpected whether the receiver is expected to produce picture this generation
     */
    public record Info(
            int generation,
            String title,
            String author,
            @Nullable String artworkUrl,
            long durationMillis,
            boolean stream,
            boolean pictureExpected
    ) {}

    private static final Map<BlockPos, Info> receivers = new HashMap<>();

    /** Network/client thread: apply a display-info payload, newer-generation-wins. */
    public static void handle(DisplayInfoS2CPacket packet) {
        // A clear packet removes the entry whatever its generation, so the next payload is
        // accepted even if its generation is lower than the one removed.
        if (packet.clear) {
            // Unregistration clears the payload: the caption evicts via the null return.
            receivers.remove(packet.receiverPos);
            return;
        }
        Info existing = receivers.get(packet.receiverPos);
        // Only a strictly newer generation replaces the entry. A repeat of the same generation is
        // dropped, so later changes within one generation never overwrite its first payload.
        if (existing != null && existing.generation() >= packet.generation) {
            return; // stale or duplicate — the newer generation already landed
        }
        receivers.put(packet.receiverPos, new Info(
                packet.generation,
                packet.title,
                packet.author,
                packet.artworkUrl,
                packet.durationMillis,
                packet.stream,
                packet.pictureExpected
        ));
    }

    /** The receiver's current display info, or {@code null} if none received. Render/extraction path. */
    @Nullable
    public static Info get(BlockPos receiverPos) {
        return receivers.get(receiverPos);
    }

    public static void clear() {
        receivers.clear();
    }
}
