package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.network.Network;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Dispatches payloads declared with a {@link HandlerThread#NETWORK} handler straight from the
 * packet listener mixins. Each method returns whether the payload was handled; the calling mixin
 * cancels the normal dispatch on true.
 */
public final class NetworkThreadPayloads {
    /**
     * Static helpers only; no instances.
     */
    private NetworkThreadPayloads() {}

    /** Called from {@link dev.calbevel.armalib.platform.impl.fabric.mixin.ServerCustomPayloadMixin}. */
    public static boolean toServer(final class_8710 payload, final class_3222 player) {
        var entry = networkEntry(payload, PayloadDirection.TO_SERVER);
        if (entry == null) {
            return false;
        }
        // The handler runs inside the calling mixin, before the packet listener's own dispatch.
        Network.dispatchToServer(entry, payload, player);
        return true;
    }

    /** Called from {@link dev.calbevel.armalib.platform.impl.fabric.mixin.ClientCustomPayloadMixin}. */
    public static boolean toClient(final class_8710 payload) {
        var entry = networkEntry(payload, PayloadDirection.TO_CLIENT);
        if (entry == null) {
            return false;
        }
        ClientNetwork.dispatch(entry, payload);
        return true;
    }

    private static PayloadCatalog.Entry networkEntry(
        final class_8710 payload, final PayloadDirection direction) {
        // The lookup is by the string form of the payload type's id.
        var entry = Network.catalog().find(payload.method_56479().comp_2242().toString());
        // Entries for another thread or the opposite direction return null, leaving the payload to
        // the normal dispatch.
        if (entry == null || entry.thread() != HandlerThread.NETWORK || entry.direction() != direction) {
            return null;
        }
        // only claim the payload if it carries the catalog entry's own type instance
        return entry.type() == payload.method_56479() ? entry : null;
    }
}
