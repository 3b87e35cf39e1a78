// Stand-in for NeoForge's PayloadRegistrar: records payload types into the host's NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private final String version;
    private final HandlerThread thread;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, HandlerThread.MAIN, false);
    }

    private PayloadRegistrar(String version, HandlerThread thread, boolean optional) {
        this.version = version;
        this.thread = thread;
        this.optional = optional;
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, thread, optional);
    }

    /**
     * The version and optional flag are kept but never passed on, unlike NeoForge, which uses them
     * when negotiating channels.
     */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, thread, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, thread, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, thread, false);
        return this;
    }
}
