// Stand-in for NeoForge's network registry: carries payloads between the host's server and client as bytes.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
                                HandlerThread thread, boolean toServer) {}

    private static final Map<Identifier, Registration> REGISTRATIONS = new ConcurrentHashMap<>();
    private static final ExecutorService SERVER_IO = Executors.newSingleThreadExecutor(r -> daemon(r, "Netty Server IO"));
    private static final ExecutorService CLIENT_IO = Executors.newSingleThreadExecutor(r -> daemon(r, "Netty Client IO"));

    private NetworkRegistry() {
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, HandlerThread thread, boolean toServer) {
        if (REGISTRATIONS.putIfAbsent(type.id(), new Registration(codec, handler, thread, toServer)) != null) {
            throw new IllegalStateException("payload " + type.id() + " registered twice");
        }
    }

    /** Host side: waits until every payload sent so far has been decoded and handed to its handler or thread. */
    public static void awaitDelivered() {
        try {
            // NeoForge has no such method; an empty task finishes only after every task queued
            // before it on that single-threaded executor, but handlers passed on to a main thread
            // may still be pending.
            SERVER_IO.submit(() -> { }).get();
            CLIENT_IO.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a payload of this type may travel in that direction. */
    public static boolean hasChannel(CustomPacketPayload.Type<?> type, boolean toServer) {
        Registration registration = REGISTRATIONS.get(type.id());
        return registration != null && registration.toServer() == toServer;
    }

    /**
     * Encodes {@code payload} into bytes, then, on the receiving side's network thread, decodes it and runs its
     * handler there or on {@code receiver}'s main thread, as registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(CustomPacketPayload payload, boolean toServer, Player sender,
                            BlockableEventLoop<?> receiver, java.util.function.Supplier<Player> receivingPlayer) {
        Registration registration = REGISTRATIONS.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered "
                    + (toServer ? "to the server" : "to the client"));
        }
        // Encodes with built-in registry access only, whereas NeoForge's buffers carry the
        // connection's registry access.
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ((StreamCodec) registration.codec()).encode(out, payload);
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        (toServer ? SERVER_IO : CLIENT_IO).execute(() -> {
            RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.BUILT_IN);
            CustomPacketPayload decoded = (CustomPacketPayload) ((StreamCodec) registration.codec()).decode(in);
            Player player = toServer ? sender : receivingPlayer.get();
            Runnable handle = () -> ((IPayloadHandler) registration.handler()).handle(decoded, () -> player);
            if (registration.thread() == HandlerThread.MAIN) receiver.execute(handle);
            else handle.run();
        });
    }
}
