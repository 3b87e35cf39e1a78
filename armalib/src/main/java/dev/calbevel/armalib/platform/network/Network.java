package dev.calbevel.armalib.platform.network;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.impl.PayloadThreadFault;
import dev.calbevel.armalib.platform.impl.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;

/** Play payload declaration and sending. */
public final class Network {

    /**
     * This one catalog holds every declared payload in both directions, and every send checks its
     * id against it.
     */
    private static final PayloadCatalog CATALOG = new PayloadCatalog();

    /** Payload ids already reported as unsendable, so the log says it once rather than for every broadcast. */
    private static final Set<String> SKIPPED = ConcurrentHashMap.newKeySet();

    private Network() {}

    /**
     * Registers a server-bound play payload, declaring the thread its handler runs on.
     *
     * <p>There is no default thread.
     */
    public static <T extends CustomPacketPayload> void playToServer(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        HandlerThread thread,
        ServerPayloadHandler<T> handler
    ) {
        // Only server-bound payloads carry a handler, so the null check is here; client-bound ones
        // pass null through declare.
        Objects.requireNonNull(handler, "handler");
        declare(type, codec, thread, PayloadDirection.TO_SERVER, handler);
    }

    /** Registers a client-bound play payload, declaring the thread its handler runs on. */
    public static <T extends CustomPacketPayload> void playToClient(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        HandlerThread thread
    ) {
        declare(type, codec, thread, PayloadDirection.TO_CLIENT, null);
    }

    private static void declare(
        CustomPacketPayload.Type<?> type,
        StreamCodec<?, ?> codec,
        HandlerThread thread,
        PayloadDirection direction,
        Object serverHandler
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(thread, "thread: every payload says which thread handles it");
        // The thread is checked before the catalog records the entry, so if the check throws,
        // nothing is declared or announced to the platform.
        Services.PLATFORM.checkHandlerThread(type.id().toString(), thread);
        PayloadCatalog.Entry entry = CATALOG.declare(type.id().toString(), direction, thread, type, codec, serverHandler);
        Services.PLATFORM.payloadDeclared(entry);
    }

    /**
     * Requires every channel in this namespace, whoever declared it.
     */
    public static void requireChannels(String namespace) {
        CATALOG.requireNamespace(namespace);
    }

    /**
     * Whether the player's client has the channel, so one payload can be offered where it will land
     * and withheld where it will not.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The id must be in the catalog as client-bound before the platform is asked, the same as
        // for a send.
        CATALOG.require(type.id().toString(), PayloadDirection.TO_CLIENT);
        return Services.PLATFORM.canSendToPlayer(player, type);
    }

    /**
     * Sends a payload to a player's client.
     *
     * <p>A player whose client lacks the channel is skipped rather than thrown at. Use {@link #canSend}
     * to offer something else to those players.
     *
     * @return {@code true} if the player was sent the payload, {@code false} if their client lacks the channel
     */
    public static boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CATALOG.require(payload.type().id().toString(), PayloadDirection.TO_CLIENT);
        return send(player, payload);
    }

    /**
     * Sends a payload to every recipient whose client can accept it.
     *
     * @param players the recipients
     * @param payload the payload to send
     * @return how many received it; the difference are players whose client lacks the channel
     */
    public static int sendToPlayers(Iterable<ServerPlayer> players, CustomPacketPayload payload) {
        // The catalog is checked once for the whole batch, not once per player. An empty iterable
        // still runs the check and returns 0.
        CATALOG.require(payload.type().id().toString(), PayloadDirection.TO_CLIENT);
        int sent = 0;
        for (ServerPlayer player : players) {
            if (send(player, payload)) {
                sent++;
            }
        }
        return sent;
    }

    private static boolean send(ServerPlayer player, CustomPacketPayload payload) {
        // Single and batch sends both land here, so every skip goes through skipped, which logs
        // only the first one per id.
        if (!Services.PLATFORM.canSendToPlayer(player, payload.type())) {
            skipped(payload.type().id().toString(), "the client of " + player.getScoreboardName());
            return false;
        }
        Services.PLATFORM.sendToPlayer(player, payload);
        return true;
    }

    /**
     * Records that a payload was not sent, logging only the first skip of each payload id.
     *
     * @param id    the payload's channel id
     * @param peer  who was skipped, already named
     */
    public static void skipped(String id, String peer) {
        // The set's add is atomic and returns false once the id is present. Concurrent first skips
        // of one id therefore still log only once.
        if (SKIPPED.add(id)) {
            ArmaLib.LOGGER.info("Not sending payload {}: {} does not have that channel (the mod is missing there). Further skips of it are not logged.", id, peer);
        }
    }

    /** Ids of the required payloads of {@code direction} that the peer cannot accept. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> missingRequired(PayloadDirection direction, Predicate<CustomPacketPayload.Type<?>> canSend) {
        List<String> missing = new ArrayList<>();
        for (PayloadCatalog.Entry entry : CATALOG.required()) {
            // The raw cast makes the entry's type fit the predicate's wildcard parameter.
            if (entry.direction() == direction && !canSend.test((CustomPacketPayload.Type) entry.type())) {
                missing.add(entry.id());
            }
        }
        return missing;
    }

    public static PayloadCatalog catalog() {
        return CATALOG;
    }

    /**
     * Runs a server-bound payload's handler under its thread guard.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void dispatchToServer(PayloadCatalog.Entry entry, T payload, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        ServerPayloadContext context = new ServerContext(player, server, entry.thread());
        // The guard gets the same main-thread check that queue uses, along with the server as the
        // executor.
        PayloadThreadFault.run(
            entry.thread(),
            server.isSameThread(),
            server,
            () -> ((ServerPayloadHandler<T>) entry.handler()).handle(payload, context)
        );
    }

    private record ServerContext(ServerPlayer player, MinecraftServer server, HandlerThread thread)
        implements ServerPayloadContext {

        @Override
        public void queue(Runnable task) {
            // On the main thread the task runs before queue returns. Anywhere else, execute hands
            // it to the server for later.
            if (server.isSameThread()) {
                task.run();
            } else {
                server.execute(task);
            }
        }
    }
}
