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
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Sends the values of SERVER configs to players, on join and after a save. */
public final class ConfigSync {

    /** One settings blob, by the config's {@link ConfigSpec#name() name}. */
    public record ValuesPayload(String spec, DataTag values) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ValuesPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(ArmaConfig.MOD_ID, "values"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ValuesPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // The writer and reader share MAX_NAME, so a name the writer accepts is never
                    // too long for the reader.
                    buf.writeUtf(payload.spec, MAX_NAME);
                    try {
                        AON.writeTag(buf, payload.values, false, true);
                    } catch (IOException e) {
                        throw new EncoderException(
                                "config " + payload.spec + " could not be written as AON", e);
                    }
                },
                buf -> {
                    String spec = buf.readUtf(MAX_NAME);
                    try {
                        // LIMITS caps what bytes from the server can make the client build.
                        // IOException is rewrapped so the codec reports it as a decode failure.
                        return new ValuesPayload(spec, AON.readTag(buf, false, DataTag.class, LIMITS));
                    } catch (IOException e) {
                        throw new DecoderException(
                                "config " + spec + " from the server is not readable AON", e);
                    }
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Bounds on the AON read from the wire. */
    static final AonLimits LIMITS = new AonLimits(65536, 1048576, 32);

    /** Longest config name on the wire. */
    private static final int MAX_NAME = 128;

    /**
     * A concurrent set, because join events iterate it while register may add to it, and neither
     * holds a shared lock.
     */
    private static final Set<ConfigSpec> WATCHED = ConcurrentHashMap.newKeySet();

    /** The running server, if any; used to send after a save. */
    private static volatile MinecraftServer server;

    private ConfigSync() {}

    /** Registers the payload and the lifecycle and join hooks. */
    static void init() {
        // Registered for the server-to-client direction only. Incoming payloads are handled on the
        // main thread.
        Network.playToClient(ValuesPayload.TYPE, ValuesPayload.STREAM_CODEC, HandlerThread.MAIN);

        LifecycleEvents.SERVER_STARTED.register(s -> server = s);
        LifecycleEvents.SERVER_STOPPED.register(s -> {
            // Cleared only if the stopping server is the stored one, so a late stop of an older
            // server never wipes a newer one.
            if (server == s) {
                server = null;
            }
        });

        PlayerEvents.JOIN.register(player -> {
            // Every watched SERVER config is sent on join. With none registered, nothing is sent.
            for (ConfigSpec spec : WATCHED) {
                send(player, spec);
            }
        });
    }

    static void watch(ConfigSpec spec) {
        WATCHED.add(spec);
    }

    /** The payload carrying this config's effective values. */
    public static ValuesPayload payload(ConfigSpec spec) {
        return new ValuesPayload(spec.name(), AonTrees.toTag(spec.effectiveTree()));
    }

    private static void send(ServerPlayer player, ConfigSpec spec) {
        Network.sendToPlayer(player, payload(spec));
    }

    /**
     * The same as {@link #send}, for every player on the server, run on the server thread.
     * Does nothing while no server runs.
     */
    static void sendToAll(ConfigSpec spec) {
        // The volatile field is read once, so a stop that clears it after the null check cannot
        // affect this call.
        MinecraftServer running = server;
        if (running == null) {
            return;
        }
        // The player list is read on the server thread. The payload is built when the task runs,
        // so it carries the values current at that moment.
        running.execute(() -> {
            List<ServerPlayer> players = running.getPlayerList().getPlayers();
            // With no players online, no payload is built.
            if (!players.isEmpty()) {
                Network.sendToPlayers(players, payload(spec));
            }
        });
    }
}
