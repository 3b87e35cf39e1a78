package com.callaza.soundstage.client.video;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.network.VideoPacket;
import com.callaza.soundstage.network.VideoWatchC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Client-side video state: one {@link ClientVideoReceiver} per receiver
 * position that streams video, turning its H.264 into a texture that screens
 * read through {@link #present}.
 *
 * <p>Receivers whose stream has been quiet for {@link #IDLE_RELEASE_NANOS}
 * are released by {@link #tick}; {@link #clear} releases all of them.
 */
public final class ClientVideoReceivers {

    private ClientVideoReceivers() {}

    public record Frame(Identifier texture, int width, int height, long ptsMillis) {}

    /**
     * Told each time a frame is actually uploaded, with the receiver, the
     * frame's presentation time and the current {@code nanoTime}.
     */
    @FunctionalInterface
    public interface PresentedListener {
        void presented(BlockPos receiverPos, long ptsMillis, long nowNanos);
    }

    /** Listener told of every uploaded frame; {@code null} when none is set. */
    public static volatile PresentedListener presentedListener;

    /** Clock shift, in ms, applied to every screen while the av-offset fault is armed. */
    private static final long AV_OFFSET_FAULT_MILLIS = 300;

    /** A receiver whose stream has been quiet this long is released. */
    static final long IDLE_RELEASE_NANOS = 30_000_000_000L;

    /** Receivers one client will decode at once; past it new receivers' video is refused. */
    static final int MAX_RECEIVERS = 32;

    private static final Map<BlockPos, ClientVideoReceiver> receivers = new HashMap<>();
    /**
     * Receivers whose screens were drawn lately, with when: the server sends pictures only to
     * players watching, so a screen in view says so each tick (the server drops a watch it cannot
     * take yet), and one unseen for the watch window says it stopped.
     */
    private static final Map<BlockPos, Long> watched = new HashMap<>();
    private static boolean refusalReported;

    /**
     * Read once per receiver at creation. Arming or disarming the fault affects only receivers
     * created afterwards, and each such creation logs again.
     */
    private static long clockOffsetMillis() {
        // An armed fault says so in the log.
        if (RigStaging.fault("av-offset")) {
            LoggerFactory.getLogger("Soundstage").warn(
                    "Soundstage: red control — every screen's clock is shifted by {} ms (av-offset)",
                    AV_OFFSET_FAULT_MILLIS);
            return AV_OFFSET_FAULT_MILLIS;
        }
        return 0;
    }

    /** Applies one video packet to its receiver, creating the receiver when needed. */
    public static void handle(VideoPacket packet) {
        // No world: nothing to show.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        long now = System.nanoTime();
        ClientVideoReceiver receiver = receivers.get(packet.receiverPos);
        // Any kind but STOP creates a receiver. It has never started, so its first packet adopts
        // that packet's generation.
        if (receiver == null) {
            // A stop for an unknown receiver creates nothing.
            if (packet.kind == VideoPacket.Kind.STOP) {
                return;
            }
            // Past the cap, packets for new positions are dropped, while positions already held
            // keep working. The warning appears once until clear.
            if (receivers.size() >= MAX_RECEIVERS) {
                if (!refusalReported) {
                    refusalReported = true;
                    LoggerFactory.getLogger("Soundstage").warn(
                            "Soundstage: video from more than {} receivers at once; the rest are not shown",
                            MAX_RECEIVERS);
                }
                return;
            }
            receiver = new ClientVideoReceiver(packet.receiverPos, clockOffsetMillis());
            receivers.put(receiver.pos, receiver); // keyed by the immutable copy
        }

        // Staging control: the drop-frames fault drops FRAME packets only.
        if (packet.kind == VideoPacket.Kind.FRAME && RigStaging.fault("drop-frames")) {
            return;
        }

        switch (packet.kind) {
            case START -> receiver.start(packet.generation, now);
            case FRAME -> receiver.frame(packet.generation, packet.millis, packet.flag, packet.data, now);
            case CLOCK -> receiver.heartbeat(packet.generation, packet.millis, packet.flag, now);
            case STOP -> receiver.stop(packet.generation, now);
        }
    }

    /** The receiver's current frame, or {@code null} when it has no video. Render thread. */
    @Nullable
    public static Frame present(BlockPos receiverPos) {
        if (watched.put(receiverPos, System.nanoTime()) == null) {
            ClientNetwork.sendToServer(new VideoWatchC2SPacket(receiverPos, true));
        }
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        // Passing the render frame lets several screens of one receiver share one upload per
        // frame.
        return receiver == null ? null : receiver.present(ClientAudioReceiver.renderFrame());
    }

    /**
     * Whether the screen has recently come back from unwatched and has not
     * shown a picture since.
     */
    public static boolean catchingUp(BlockPos receiverPos) {
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        return receiver != null && receiver.catchingUp(System.nanoTime());
    }

    /**
     * Units the decode side has taken off the queue of {@code receiverPos}, or
     * {@code -1} when the receiver has no video. A cumulative count.
     */
    public static long decodedUnits(BlockPos receiverPos) {
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        return receiver == null ? -1 : receiver.decodedUnitCount();
    }

    /**
     * Closes the render frame's video bookkeeping, after block entities have drawn. The frame
     * {@link #present} keys on is counted by {@link ClientAudioReceiver#endRenderFrame}, so
     * nothing of video's own is left open.
     */
    public static void endRenderFrame() {
    }

    /** Releases every receiver whose stream has been quiet longer than {@link #IDLE_RELEASE_NANOS}. */
    public static void tick() {
        long nowWatch = System.nanoTime();
        watched.entrySet().removeIf(entry -> {
            boolean seen = nowWatch - entry.getValue() < ClientVideoReceiver.SEEN_WINDOW_NANOS;
            ClientNetwork.sendToServer(new VideoWatchC2SPacket(entry.getKey(), seen));
            return !seen;
        });
        if (receivers.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        // Removes through the iterator, then closes; close never touches the map.
        Iterator<ClientVideoReceiver> it = receivers.values().iterator();
        while (it.hasNext()) {
            ClientVideoReceiver receiver = it.next();
            if (receiver.quietNanos(now) > IDLE_RELEASE_NANOS) {
                it.remove();
                receiver.close();
            }
        }
    }

    /** Releases every receiver. Idempotent. */
    public static void clear() {
        // Closing an already closed receiver only repeats its clearing, which keeps this
        // idempotent.
        for (ClientVideoReceiver receiver : receivers.values()) {
            receiver.close();
        }
        receivers.clear();
        watched.clear();
        // The next refusal is reported again.
        refusalReported = false;
    }
}
