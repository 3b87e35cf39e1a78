/*
 * Boots the example host with TestMod and follows a round trip through it. Each reaction is
 * recorded in TestMod.SEEN as text naming the thread it ran on, and the test polls for those
 * strings. It then checks command feedback, shutdown events and the item registrar's one-shot
 * commit.
 */
package dev.calbevel.armalib.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

class ArmaLibStartTest {
    /**
     * Polls up to 100 times at 20 ms, about two seconds, because handlers run on other threads. On
     * failure it prints the whole SEEN list.
     */
    private static void await(String seen) throws InterruptedException {
        for (int i = 0; i < 100 && !TestMod.SEEN.contains(seen); i++) Thread.sleep(20);
        assertTrue(TestMod.SEEN.contains(seen), () -> "never saw " + seen + " in " + TestMod.SEEN);
    }

    @Test
    void armalibStartsOnTheHostAndCarriesPayloadsBothWays() throws InterruptedException {
        ExampleHost host = ExampleHost.load(Dist.CLIENT);
        assertTrue(ModList.get().isLoaded("armalib") && ModList.get().isLoaded("armalib_audio"));
        Item widget = TestMod.WIDGET.get();
        assertEquals(widget, BuiltInRegistries.ITEM.getValue(TestMod.WIDGET.id()));

        host.startServer();
        await("starting@Server thread");
        host.join("Tester", 0);
        // The MAIN ping is expected on the server thread, and its pong reply on the render thread.
        assertTrue(ClientNetwork.sendToServer(new TestMod.Ping("hello", HandlerThread.MAIN)));
        await("ping:hello from Tester@Server thread");
        await("pong hello@Render thread");
        // A NETWORK ping is handled on the Netty IO thread without a hop to the server thread.
        ClientNetwork.sendToServer(new TestMod.Ping("fast", HandlerThread.NETWORK));
        await("ping:fast@Netty Server IO");

        List<String> feedback = new ArrayList<>();
        // Permission level 4; every feedback message is captured as plain text.
        CommandSourceStack console = new CommandSourceStack(m -> feedback.add(m.getString()), 4, host.server, null);
        // The command runs on the server thread, and join waits for it before feedback is read.
        host.server.submit(() -> host.server.getCommands().performPrefixedCommand(console, "/nosuchcommand")).join();
        assertTrue(feedback.get(0).startsWith("[error] Unknown or incomplete command"), feedback::toString);

        host.stopServer();
        await("leave:Tester");
        await("stopped");
    }

    @Test
    void aRegistrarBindsItsEntriesOnceAndRefusesLateOnes() {
        ExampleHost.load(Dist.CLIENT);
        RegistryEntry<Item> widget = TestMod.WIDGET;
        assertTrue(widget.isBound());
        assertEquals(widget.key().identifier(), widget.id());
        // After the constructor's commit, neither a new registration nor a second commit is
        // allowed, and only widget remains.
        assertThrows(IllegalStateException.class, () -> TestMod.ITEMS.register("late", () -> new Item(new Item.Properties())));
        assertThrows(IllegalStateException.class, TestMod.ITEMS::commit);
        assertEquals(List.of(widget), TestMod.ITEMS.entries());
    }
}
