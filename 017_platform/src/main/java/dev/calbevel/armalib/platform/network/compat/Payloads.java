/*
 * Turns payloads into bytes and back using the codec stored for their type in the Network catalog.
 * Every buffer is wrapped with the given registry access, so codecs can use registry data on both
 * sides.
 */
package dev.calbevel.armalib.platform.network.compat;

import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.platform.network.Network;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;

public final class Payloads {

    private Payloads() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static FriendlyByteBuf encode(CustomPacketPayload payload, RegistryAccess registries) {
        final var entry = Network.catalog().find(payload.type().id().toString());
        // Unpooled.buffer() grows as the codec writes, so the encoded size need not be known in
        // advance.
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        ((StreamCodec) entry.codec()).encode(buffer, payload);
        return buffer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CustomPacketPayload> T decode(PayloadCatalog.Entry entry, FriendlyByteBuf bytes, RegistryAccess registries) {
        // The cast to T is unchecked, so the caller must pass the entry whose codec produces T.
        return (T) ((StreamCodec) entry.codec()).decode(new RegistryFriendlyByteBuf(bytes, registries));
    }
}
