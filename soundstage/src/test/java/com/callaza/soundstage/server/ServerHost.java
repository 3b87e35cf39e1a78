package com.callaza.soundstage.server;

import static org.junit.jupiter.api.Assertions.fail;

import com.callaza.soundstage.config.SoundstageConfigSpec;

import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.platform.client.ClientNetwork;

import host.ExampleHost;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The shared example host, driven as a player would; positions x 20000..20400, players "Srv…". */
final class ServerHost {
    static final ExampleHost HOST = load();

    /** In a game folder of its own, so a world saved by an earlier run is not loaded into this one. */
    private static ExampleHost load() {
        com.callaza.soundstage.hearing.Stage.ownGameFolder("srv-game");
        return ExampleHost.load(Dist.CLIENT);
    }

    static {
        // The Twitch source looks up twitch.tv when the audio manager builds it; these tests reach only loopback.
        ((BooleanSetting) SoundstageConfigSpec.SPEC.settings().stream().filter(s -> s.key().equals("enableTwitch"))
                .findFirst().orElseThrow()).set(false);
    }

    private ServerHost() {
    }

    /** A running server with {@code name} joined as the one local player. */
    static ServerPlayer as(String name, int permissionLevel) {
        if (HOST.server == null || !HOST.server.isRunning()) HOST.startServer();
        if (HOST.player != null && HOST.player.getScoreboardName().equals(name)) return HOST.player;
        HOST.leave();
        return HOST.join(name, permissionLevel);
    }

    static void run(String... lines) {
        for (String line : lines) HOST.console(line);
    }

    static <T> T onServer(Supplier<T> task) {
        return ExampleHost.call(HOST.server, task);
    }

    static BlockState state(BlockPos pos) {
        return onServer(() -> HOST.server.overworld().getBlockState(pos));
    }

    static <T> T entity(BlockPos pos, Class<T> type) {
        return type.cast(onServer(() -> HOST.server.overworld().getBlockEntity(pos)));
    }

    /** Sends a payload from the client as the screens do, then lets the server run what it queued. */
    static void send(CustomPacketPayload payload) {
        if (!ExampleHost.call(HOST.client, () -> ClientNetwork.sendToServer(payload))) fail("not sent: " + payload);
        settle();
    }

    /** Waits until what was sent has been decoded, run on the server thread, and what that queued has run too. */
    static void settle() {
        NetworkRegistry.awaitDelivered();
        onServer(() -> null);
        onServer(() -> null);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether the player was told something containing {@code text}. */
    static boolean told(ServerPlayer player, String text) {
        return onServer(() -> player.messages().stream().anyMatch(m -> m.getString().contains(text)));
    }
}
