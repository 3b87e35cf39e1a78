/*
 * A minimal mod on armalib that the start test loads. It registers one item, records lifecycle and
 * leave events, and wires a ping that the server answers with a pong. Every reaction appends to
 * SEEN with its thread name, so tests can check both what arrived and where it ran.
 */
package dev.calbevel.armalib.platform;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.neoforged.fml.common.Mod;

/** A mod built on armalib, as Soundstage is: what it registers, the start test checks. */
@Mod("armalib_test")
public final class TestMod {
    /**
     * One record serves all three payload types; which type applies depends on its fields.
     */
    public record Ping(String text, HandlerThread thread) implements CustomPacketPayload {
        public static final Type<Ping> TO_SERVER = new Type<>(Identifier.fromNamespaceAndPath("armalib_test", "ping"));
        public static final Type<Ping> TO_SERVER_NETWORK = new Type<>(Identifier.fromNamespaceAndPath("armalib_test", "ping_network"));
        public static final Type<Ping> TO_CLIENT = new Type<>(Identifier.fromNamespaceAndPath("armalib_test", "pong"));

        /**
         * Only the text crosses the wire. The decoded Ping gets the thread fixed by the codec its
         * type was registered with.
         */
        static StreamCodec<RegistryFriendlyByteBuf, Ping> codec(HandlerThread thread) {
            return StreamCodec.of((buf, ping) -> buf.writeUtf(ping.text()), buf -> new Ping(buf.readUtf(), thread));
        }

        @Override
        public Type<Ping> type() {
            // Examples: Ping("fast", NETWORK) maps to ping_network, Ping("pong hello", MAIN) to
            // pong, and Ping("hello", MAIN) to ping. A NETWORK ping is checked first, so it never
            // becomes a pong.
            return thread == HandlerThread.NETWORK ? TO_SERVER_NETWORK : text.startsWith("pong") ? TO_CLIENT : TO_SERVER;
        }
    }

    /** What reached this mod, as "event:detail@thread". */
    public static final List<String> SEEN = new CopyOnWriteArrayList<>();
    /**
     * Static fields initialise before the constructor, so widget is registered before commit runs.
     */
    public static final Registrar<Item> ITEMS = Registrar.create("armalib_test", Registries.ITEM);
    public static final RegistryEntry<Item> WIDGET = ITEMS.register("widget", () -> new Item(new Item.Properties()));

    public TestMod() {
        // Commit comes first; after it, the registrar refuses further registrations and commits.
        ITEMS.commit();
        LifecycleEvents.SERVER_STARTING.register(server -> SEEN.add("starting@" + Thread.currentThread().getName()));
        LifecycleEvents.SERVER_STOPPED.register(server -> SEEN.add("stopped"));
        PlayerEvents.LEAVE.register(player -> SEEN.add("leave:" + player.getScoreboardName()));
        // Replies to the sending player with the text prefixed by "pong", which type() routes as a
        // clientbound pong.
        Network.playToServer(Ping.TO_SERVER, Ping.codec(HandlerThread.MAIN), HandlerThread.MAIN, (ping, context) -> {
            SEEN.add("ping:" + ping.text() + " from " + context.player().getScoreboardName() + "@" + Thread.currentThread().getName());
            Network.sendToPlayer(context.player(), new Ping("pong " + ping.text(), HandlerThread.MAIN));
        });
        Network.playToServer(Ping.TO_SERVER_NETWORK, Ping.codec(HandlerThread.NETWORK), HandlerThread.NETWORK,
                (ping, context) -> SEEN.add("ping:" + ping.text() + "@" + Thread.currentThread().getName()));
        // The pong is declared clientbound here, and its client handler is supplied on the next
        // line.
        Network.playToClient(Ping.TO_CLIENT, Ping.codec(HandlerThread.MAIN), HandlerThread.MAIN);
        ClientNetwork.handle(Ping.TO_CLIENT, (pong, context) -> SEEN.add(pong.text() + "@" + Thread.currentThread().getName()));
    }
}
