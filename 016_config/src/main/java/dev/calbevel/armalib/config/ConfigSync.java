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
 * Server → client synchronisation of watched configs: sent to a player when they join, and to
 * every online player when {@link #sendToAll(ConfigSpec)} is called.
 *
 * <p>The values travel as a single AON tag holding the config's whole effective tree.
 */
public final class ConfigSync {

    /** The caps applied when reading a values payload received from the server. */
    static final AonLimits LIMITS = new AonLimits(64 * 1024, 1024 * 1024, 32);

    /** Maximum length of a config name on the wire. */
    private static final int MAX_NAME = 128;

    /**
     * Server → client: the effective values of the configuration named {@link #spec}.
     *
     * @param values the config's effective tree as an AON tag, as {@code AonTrees.toTag} produced it
     */
    public record ValuesPayload(String spec, DataTag values) implements class_8710 {

        public static final class_8710.class_9154<ValuesPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("armalib_config", "values"));

        public static final class_9139<class_9129, ValuesPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    // Writer and reader share MAX_NAME, so both sides apply the same cap to the
                    // name.
                    buf.method_10788(payload.spec, MAX_NAME);
                    try {
                        AON.writeTag(buf, payload.values, false, true);
                    } catch (IOException e) {
                        throw new EncoderException("config " + payload.spec + " could not be written as AON", e);
                    }
                },
                buf -> {
                    String spec = buf.method_10800(MAX_NAME);
                    try {
                        // LIMITS caps what a values payload from the server may decode to.
                        return new ValuesPayload(spec, AON.readTag(buf, false, DataTag.class, LIMITS));
                    } catch (IOException e) {
                        throw new DecoderException("config " + spec + " from the server is not readable AON", e);
                    }
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * A concurrent set lets watch() add entries while a join handler is iterating, without a
     * ConcurrentModificationException.
     */
    private static final Set<ConfigSpec> WATCHED = ConcurrentHashMap.newKeySet();

    /** The running server, or {@code null} when none is running. */
    private static volatile MinecraftServer server;

    private ConfigSync() {}

    static void init() {
        Network.playToClient(ValuesPayload.TYPE, ValuesPayload.STREAM_CODEC, HandlerThread.MAIN);

        LifecycleEvents.SERVER_STARTED.register(s -> server = s);
        LifecycleEvents.SERVER_STOPPED.register(s -> {
            // Clear only if the stopping server is the one recorded, so a late stop event cannot
            // wipe out a newer server.
            if (server == s) server = null;
        });

        PlayerEvents.JOIN.register(player -> {
            // A joining player gets every config watched so far.
            for (ConfigSpec spec : WATCHED) send(player, spec);
        });
    }

    static void watch(ConfigSpec spec) {
        WATCHED.add(spec);
    }

    /** Builds the values payload for {@code spec} from its current effective tree. */
    public static ValuesPayload payload(ConfigSpec spec) {
        return new ValuesPayload(spec.name(), AonTrees.toTag(spec.effectiveTree()));
    }

    private static void send(class_3222 player, ConfigSpec spec) {
        Network.sendToPlayer(player, payload(spec));
    }

    /** Push {@code spec} to every online player. No-op when no server is running. */
    static void sendToAll(ConfigSpec spec) {
        // Read the volatile field once, so the null check and the scheduled task use the same
        // server even if it stops meanwhile.
        MinecraftServer running = server;
        if (running == null) return;
        // Runs on the server thread, so the player list and the effective tree are read there, at
        // the time the task runs, not when it was queued.
        running.execute(() -> {
            List<class_3222> players = running.method_3760().method_14571();
            // Skip building the payload when nobody is online.
            if (players.isEmpty()) return;

            Network.sendToPlayers(players, payload(spec));
        });
    }
}
