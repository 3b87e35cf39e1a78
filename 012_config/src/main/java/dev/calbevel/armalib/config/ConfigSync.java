package dev.calbevel.armalib.config;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.AonLimits;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.armalib.core.config.AonTrees;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.compat.ResourceLocations;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.compat.CustomPacketPayload;
import dev.calbevel.armalib.platform.network.compat.RegistryFriendlyByteBuf;
import dev.calbevel.armalib.platform.network.compat.StreamCodec;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-authoritative sync of SERVER-scope configs: the server sends its effective settings to every player
 * that joins, and pushes them to all connected players when they change. {@link ConfigClientSync} applies them
 * on the client and clears them when the client leaves the server.
 */
public final class ConfigSync {
    /** Size and depth limits applied when reading a config payload - a config carries a whole mod's settings. */
    static final AonLimits LIMITS = new AonLimits(64 * 1024, 1 << 20, 32);

    /**
     * Upper bound on the spec name's length, shared by the encoder and the decoder so both sides
     * agree on it.
     */
    private static final int MAX_NAME = 128;

    private ConfigSync() {}

    /** One config's effective values, serialised - the payload also names the spec so the client can route. */
    public record ValuesPayload(String spec, DataTag values) implements CustomPacketPayload {
        public static final Type<ValuesPayload> TYPE =
                new Type<>(ResourceLocations.fromNamespaceAndPath("armalib_config", "values"));

        /**
         * The field order is the wire format: the name first, then the values tag. The reader must
         * consume them in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ValuesPayload> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.m_130072_(value.spec, MAX_NAME);
                    // IOException is wrapped in an unchecked codec exception because these lambdas
                    // cannot throw checked ones.
                    try { AON.writeTag(buf, value.values, false, true); }
                    catch (IOException e) { throw new EncoderException("config " + value.spec + " could not be written as AON", e); }
                },
                buf -> {
                    String spec = buf.m_130136_(MAX_NAME);
                    try { return new ValuesPayload(spec, AON.readTag(buf, false, DataTag.class, LIMITS)); }
                    catch (IOException e) { throw new DecoderException("config " + spec + " from the server is not readable AON", e); }
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Every spec registered for network sync; each is sent to every player that joins. */
    private static final Set<ConfigSpec> WATCHED = ConcurrentHashMap.newKeySet();
    /** The running server - captured at {@code SERVER_STARTED}, cleared at {@code SERVER_STOPPED}. */
    private static volatile MinecraftServer server;

    static void init() {
        Network.playToClient(ValuesPayload.TYPE, ValuesPayload.STREAM_CODEC, HandlerThread.MAIN);
        LifecycleEvents.SERVER_STARTED.register(started -> server = started);
        // This clears only when the stopping server is the captured one, so a stop event for an
        // earlier server cannot null out a newer one.
        LifecycleEvents.SERVER_STOPPED.register(stopped -> { if (server == stopped) server = null; });
        // Only specs watched by the time a player joins are sent. Players already connected learn
        // of later changes only through sendToAll.
        PlayerEvents.JOIN.register(player -> WATCHED.forEach(spec -> send(player, spec)));
    }

    /** Opt {@code spec} into sync: its values are sent to every player that joins. */
    static void watch(ConfigSpec spec) {
        WATCHED.add(spec);
    }

    /** The current values payload for {@code spec} - one serialisation shared by the join and push paths. */
    public static ValuesPayload payload(ConfigSpec spec) {
        return new ValuesPayload(spec.name(), AonTrees.toTag(spec.effectiveTree()));
    }

    private static void send(ServerPlayer player, ConfigSpec spec) {
        Network.sendToPlayer(player, payload(spec));
    }

    /**
     * Push {@code spec}'s current effective values to every connected player. Marshalled onto the server
     * thread; dropped while no server is running.
     */
    static void sendToAll(ConfigSpec spec) {
        // The volatile field is read once, so the null check and the execute call use the same
        // server.
        MinecraftServer running = server;
        if (running == null) return;
        // The player list is read and the payload is built on the server thread, inside execute,
        // so the values sent are the latest at run time rather than at the moment of the request.
        running.execute(() -> {
            List<ServerPlayer> players = running.m_6846_().m_11314_();
            if (players.isEmpty()) return;
            Network.sendToPlayers(players, payload(spec));
        });
    }
}
