package com.callaza.soundstage.audio;

import com.callaza.soundstage.network.LiveInputStateS2CPacket;

import dev.calbevel.armalib.platform.network.Network;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/**
 * The live shares on this server, keyed by the sharer's UUID.
 */
public final class LiveInputSessions {

    private LiveInputSessions() {
    }

    /**
     * At most one session per sharer.
     */
    private static final Map<UUID, LiveInputSession> BY_SHARER = new ConcurrentHashMap<>();

    /** Feeds an audio packet to this sharer's session; does nothing when there is none. */
    public static void offer(UUID sharer, byte[] opusPacket) {
        LiveInputSession session = BY_SHARER.get(sharer);
        // Packets are stamped on arrival. A packet for a sharer with no session is dropped.
        if (session != null) session.buffer().offer(opusPacket, System.nanoTime());
    }

    /** Starts a session, ending any previous one of the same sharer. */
    static LiveInputSession begin(ServerPlayer sharer, ServerLevel level, BlockPos pos, TrackScheduler scheduler) {
        LiveInputSession session = new LiveInputSession(sharer, level, pos, scheduler);
        // The new session is mapped before the old one ends. The old session's forget() then finds
        // the new mapping and leaves it in place.
        LiveInputSession previous = BY_SHARER.put(session.sharer(), session);
        if (previous != null) previous.end(LiveInputSession.End.MOVED);
        return session;
    }

    /** Ends this sharer's session, if any. */
    public static void stop(UUID sharer, LiveInputSession.End reason) {
        LiveInputSession session = BY_SHARER.get(sharer);
        if (session != null) session.end(reason);
    }

    /**
     * Ends every session feeding this scheduler.
     */
    static void endAllFor(TrackScheduler scheduler, LiveInputSession.End reason) {
        // A snapshot is taken because each end() removes its own session from the map.
        for (LiveInputSession session : List.copyOf(BY_SHARER.values())) {
            if (session.scheduler() == scheduler) session.end(reason);
        }
    }

    /**
     * Server stopping: ends everything, telling no one.
     */
    public static void forgetAll() {
        for (LiveInputSession session : List.copyOf(BY_SHARER.values())) {
            session.end(LiveInputSession.End.SERVER_STOPPING);
        }
        // Ending already removes each session, so this clear only drops anything still left.
        BY_SHARER.clear();
    }

    /** Null unless this sharer has a live session. */
    public static LiveInputSession of(UUID sharer) {
        return BY_SHARER.get(sharer);
    }

    /** How many shares are alive. */
    public static int active() {
        return BY_SHARER.size();
    }

    static void forget(LiveInputSession session) {
        BY_SHARER.remove(session.sharer(), session);
    }

    /** Tells the sharer, on the server thread, that their share ended. */
    static void tellSharerEnded(LiveInputSession session, LiveInputSession.End reason) {
        ServerLevel level = session.level();
        MinecraftServer server = level.getServer();
        if (server == null) return;
        // Runs on the server thread. The sharer may have left by then, so a null lookup just skips
        // the notice.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(session.sharer());
            if (player == null) return;
            Network.sendToPlayer(player, LiveInputStateS2CPacket.ended(session.pos(), session.id()));
            // STOPPED still sends the client the end packet but shows no chat line, because its
            // key is null.
            if (reason.messageKey != null) {
                player.sendSystemMessage(Component.translatable(reason.messageKey)
                        .withStyle(ChatFormatting.YELLOW));
            }
        });
    }
}
