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

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * The config wire: sends a spec's synced values from the server to connected
 * clients. Each spec travels as one payload whose values are a single AON tag
 * built from {@link ConfigSpec#syncedTree}.
 */
public final class ConfigSync {

    /** Bounds applied when reading a received payload's AON tag. */
    static final AonLimits LIMITS = new AonLimits(65_536, 1 << 20, 32);

    /** One spec's synced values, named by the spec they belong to. */
    public record ValuesPayload(String spec, DataTag values) implements class_8710 {
        public static final class_8710.class_9154<ValuesPayload> TYPE = new class_8710.class_9154<>(class_2960
                .method_60655("armalib_config", "values"));
        public static final class_9139<class_9129, ValuesPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            // Uses the same MAX_NAME cap as the decoder below, so both ends agree on how long a
            // spec name may be.
            buf.method_10788(p.spec, MAX_NAME);
            try {
                AON.writeTag(buf, p.values, false, true);
            } catch (IOException e) {
                // The codec lambda cannot throw the checked IOException, so it is rethrown as the
                // codec's unchecked encode failure.
                throw new EncoderException("config " + p.spec + " could not be written as AON", e);
            }
        }, buf -> {
            String spec = buf.method_10800(MAX_NAME);
            try {
                // The received tag is read under LIMITS, and the expected type is DataTag.
                return new ValuesPayload(spec, (DataTag) AON.readTag(buf, false, DataTag.class, LIMITS));
            } catch (IOException e) {
                // The spec name has already been read here, so the failure can name it.
                throw new DecoderException("config " + spec + " from the server is not readable AON", e);
            }
        });

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Longest spec name written to or read from the wire. */
    private static final int MAX_NAME = 128;

    /** Specs replayed to each player as they join. */
    private static final Set<ConfigSpec> WATCHED = ConcurrentHashMap.newKeySet();

    /** The running server, so a change can reach whoever is in the world. */
    private static volatile MinecraftServer server;

    private ConfigSync() {
    }

    static void init() {
        Network.playToClient(ValuesPayload.TYPE, ValuesPayload.STREAM_CODEC, HandlerThread.MAIN);

        LifecycleEvents.SERVER_STARTED.register(s -> server = s);
        // Cleared only when the server that stopped is the one recorded, so a stop event for an
        // older server cannot wipe a newer one.
        LifecycleEvents.SERVER_STOPPED.register(s -> {
            if (server == s) server = null;
        });

        PlayerEvents.JOIN.register(player -> {
            // A concurrent set, so watch() may add specs while a join is iterating.
            for (ConfigSpec spec : WATCHED) {
                send(player, spec);
            }
        });
    }

    /** Adds a spec to those sent to each joining player. */
    static void watch(ConfigSpec spec) {
        WATCHED.add(spec);
    }

    /**
     * Build a spec's current synced values as the payload that carries them.
     * Needs no running server.
     */
    public static ValuesPayload payload(ConfigSpec spec) {
        // Built fresh on every call, so it carries the values as they are at send time.
        return new ValuesPayload(spec.name(), AonTrees.toTag(spec.syncedTree()));
    }

    private static void send(class_3222 player, ConfigSpec spec) {
        Network.sendToPlayer(player, payload(spec));
    }

    /**
     * Send a spec's current values to every connected player, on the server
     * thread. Does nothing while no server is running.
     */
    static void sendToAll(ConfigSpec spec) {
        // The volatile field is read once, so the null check and the queued task use the same
        // server even if the field is cleared meanwhile.
        MinecraftServer running = server;
        if (running == null) return;
        // The player list is read and the payload is built on the server thread.
        running.execute(() -> {
            List<class_3222> players = running.method_3760().method_14571();
            // With nobody connected, no payload is built.
            if (!players.isEmpty()) {
                Network.sendToPlayers(players, payload(spec));
            }
        });
    }
}
