/*
 * Pushes each watched config spec's synced values from server to clients as a custom packet
 * holding the spec name and its synced tree converted to an AON data tag. init registers the
 * packet codec, tracks the running server through lifecycle events and sends every watched spec to
 * each joining player; watch adds specs to that set. sendToAll reads the captured server and
 * queues a broadcast on its thread, so it does nothing when no server is held.
 */
package dev.calbevel.armalib.config;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.AonLimits;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.armalib.core.config.AonTrees;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The Server to Client sync half of the config system. */
public final class ConfigSync {
    /** AON bounds for the sync packet. */
    static final AonLimits LIMITS = new AonLimits(65_536, 1_048_576, 32);

    /**
     * Bounds the spec name in both writeUtf and readUtf, so a longer name fails to encode or
     * decode.
     */
    private static final int MAX_NAME = 128;

    public record ValuesPayload(String spec, DataTag values) implements CustomPacketPayload {
        public static final Type<ValuesPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("armalib_config", "values"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ValuesPayload> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> {
                    buf.writeUtf(payload.spec, MAX_NAME);
                    try {
                        // The checked IOException is wrapped as an EncoderException, so the
                        // network layer sees an ordinary codec failure.
                        AON.writeTag(buf, payload.values, false, true);
                    } catch (IOException e) {
                        throw new EncoderException(
                                "config " + payload.spec + " could not be written as AON", e);
                    }
                }, buf -> {
                    // The name is read first to match the write order; the tag is then read under
                    // LIMITS, so oversized or malformed data surfaces as a DecoderException naming
                    // the spec.
                    String spec = buf.readUtf(MAX_NAME);
                    try {
                        return new ValuesPayload(spec,
                                (DataTag) AON.readTag(buf, false, DataTag.class, LIMITS));
                    } catch (IOException e) {
                        throw new DecoderException(
                                "config " + spec + " from the server is not readable AON", e);
                    }
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private ConfigSync() {}

    /**
     * A concurrent key set lets the join handler iterate while specs are added, and a repeated
     * watch of the same spec does not add a second entry.
     */
    private static final Set<ConfigSpec> WATCHED = ConcurrentHashMap.newKeySet();

    /**
     * Volatile, so sendToAll on any thread sees the server stored by the lifecycle callbacks.
     */
    private static volatile MinecraftServer server;

    static void init() {
        Network.playToClient(ValuesPayload.TYPE, ValuesPayload.STREAM_CODEC, HandlerThread.MAIN);

        LifecycleEvents.SERVER_STARTED.register((LifecycleEvents.ServerCallback) s -> server = s);
        LifecycleEvents.SERVER_STOPPED.register((LifecycleEvents.ServerCallback) s -> {
            // Cleared only when the stopping server is the one held, so a stop for another
            // instance leaves the field alone.
            if (server == s) server = null;
        });
        PlayerEvents.JOIN.register((PlayerEvents.Connection) player -> {
            for (ConfigSpec spec : WATCHED) send(player, spec);
        });
    }

    static void watch(ConfigSpec spec) {
        WATCHED.add(spec);
    }

    /** The payload carrying {@code spec}'s current synced values. */
    public static ValuesPayload payload(ConfigSpec spec) {
        // Built fresh on each call, so it carries the values at send time.
        return new ValuesPayload(spec.name(), AonTrees.toTag(spec.syncedTree()));
    }

    private static void send(ServerPlayer player, ConfigSpec spec) {
        Network.sendToPlayer(player, payload(spec));
    }

    /**
     * Resend {@code spec}'s values to everyone online. No-op while no server is running.
     * <p>
     * The payload is built and sent on the server thread.
     */
    static void sendToAll(ConfigSpec spec) {
        // Read once into a local, so a stop that nulls the field cannot take effect between the
        // check and the queued task.
        MinecraftServer running = server;
        if (running == null) return;
        running.execute(() -> {
            List<ServerPlayer> players = running.getPlayerList().getPlayers();
            if (!players.isEmpty()) Network.sendToPlayers(players, payload(spec));
        });
    }
}
