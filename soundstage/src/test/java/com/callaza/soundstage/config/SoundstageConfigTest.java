/*
 * Runs Soundstage's config against one example host that is loaded once and shared by every test:
 * the config files' defaults and a reload that changes what the server refuses in game, the
 * mod-list screen editing and saving a setting, and a SERVER-scope value sent to a client and
 * dropped when it leaves. Because HOST, the config files and the registered specs outlive each
 * test, each test puts back what it changed in a finally block, so the others find the defaults
 * whatever order they run in. joined gives a running server with one fresh player, onClient runs a
 * task through ExampleHost.call on the client and hands back its result, and await polls a
 * condition.
 */
package com.callaza.soundstage.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.client.ConfigScreen;
import dev.calbevel.armalib.config.client.ConfigScreens;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.platform.client.ClientNetwork;

import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** Soundstage's config files, reload, the config screen, and SERVER-scope sync, on the example host. */
class SoundstageConfigTest {

    /**
     * Built by the static initializer before the SYNCED block below runs, since static fields and
     * blocks run in source order, so the host exists before that spec is registered.
     */
    private static final ExampleHost HOST = load();

    /** In a fresh game folder, so the config files start from their defaults and no earlier world is loaded. */
    private static ExampleHost load() {
        try {
            // A game folder given from outside is kept; only when none is set does the run get a
            // new temporary one.
            if (System.getProperty("host.gameDir") == null) {
                System.setProperty("host.gameDir", Files.createTempDirectory("srv-config-game").toString());
            }
        } catch (IOException e) {
            // A field initializer cannot throw a checked exception, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
        // The host loads with the client side, which onClient and the screen tests rely on.
        return ExampleHost.load(Dist.CLIENT);
    }

    private static ServerPlayer joined(String name) {
        // The server is started again when there is none or it has stopped, as it has after the
        // remote test.
        if (HOST.server == null || !HOST.server.isRunning()) HOST.startServer();
        // Leaving first means each test joins as a new player, without another test's session
        // still attached.
        HOST.leave();
        return HOST.join(name, 4);
    }

    private static <T> T onClient(Supplier<T> task) {
        return ExampleHost.call(HOST.client, task);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested every 20 ms; only after about ten seconds without it does the
        // test fail, naming what it waited for.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    @Test
    void bothFilesHoldTheirDefaultsAndAnEditTakesEffectOnReload() throws IOException, InterruptedException {
        // Each spec maps to its own file; the assertion below pins the names, common settings in
        // soundstage.aon and appearance in soundstage-client.aon.
        Path common = Configs.file(SoundstageConfigSpec.SPEC);
        Path client = Configs.file(AppearanceConfigSpec.SPEC);
        assertEquals(List.of("soundstage.aon", "soundstage-client.aon"), List.of(common.getFileName().toString(),
                client.getFileName().toString()));
        // The untouched text is kept so the finally block can write it back.
        String original = Files.readString(common);
        // The whole file is the failure message, so a changed default shows what the file held.
        assertTrue(original.contains("urlDenyPatterns = []") && original.contains("enableMediaFolder = true"), original);
        assertTrue(Files.readString(client).contains("showSubtitles = true"));
        try {
            // The edits are plain text replacements, so they only take effect while the file holds
            // these exact "key = value" lines; otherwise the file is left as it was and the later
            // assertions fail.
            Files.writeString(common, original.replace("urlDenyPatterns = []", "urlDenyPatterns = [\".*srv-denied.*\"]")
                    .replace("enableMediaFolder = true", "enableMediaFolder = false")
                    // The Twitch source looks up twitch.tv when the audio manager builds it; this test reaches only loopback.
                    .replace("enableTwitch = true", "enableTwitch = false"));
            // The edited file is only read on reload; until then the old values stay in force.
            Configs.reload(SoundstageConfigSpec.SPEC);
            assertFalse(SoundstageConfig.enableMediaFolder());
            // Through the game: queueing a denied URL on a receiver is refused with the server's message.
            ServerPlayer player = joined("SrvConfig");
            HOST.console("tp 20200.5 1 3.5");
            // The receiver goes next to the player, at coordinates far from the spots the other
            // tests use.
            HOST.console("place soundstage:receiver 20200 1 0");
            onClient(() -> ClientNetwork.sendToServer(new SpeakerControlC2SPacket(new BlockPos(20200, 1, 0),
                    SpeakerControlC2SPacket.Action.QUEUE, "media:srv-denied.wav", 0)));
            try {
                // The refusal arrives as a chat message to the player, so the test polls that
                // player's messages for it.
                await("the refusal", () -> player.messages().stream().anyMatch(m -> m.getString().contains("not permitted")));
            } catch (AssertionError e) {
                // On timeout the failure is thrown again with every message the player did get,
                // which tells a wrong refusal from none at all.
                throw new AssertionError(player.messages().toString(), e);
            }
        } finally {
            Files.writeString(common, original);
            Configs.reload(SoundstageConfigSpec.SPEC);
        }
        // After the restore the media folder is back on and the same URL is allowed, which shows
        // the refusal came from the edited file.
        assertTrue(SoundstageConfig.enableMediaFolder() && SoundstageConfig.isUrlAllowed("media:srv-denied.wav"));
    }

    @Test
    void theModListOpensAScreenOfEverySettingThatEditsAndSaves() throws IOException {
        joined("SrvScreens");
        Path common = Configs.file(SoundstageConfigSpec.SPEC);
        String original = Files.readString(common);
        // The screen is opened from the mod list with a null parent and must be a ConfigScreen.
        ConfigScreen screen = assertInstanceOf(ConfigScreen.class, onClient(() -> ConfigScreens.fromModList("soundstage", null)));
        // The screen has to list every setting of every spec registered for soundstage, common and
        // client alike, in spec order.
        List<Setting<?>> all = Configs.specs("soundstage").stream().flatMap(spec -> spec.settings().stream()).toList();
        assertEquals(all, screen.settings());
        try {
            List<String> seen = onClient(() -> {
                HOST.client.setScreen(screen);
                // The screen's lines are taken before any click and become the failure message for
                // the file check below.
                List<String> lines = HOST.client.gui.describe();
                AbstractWidget token = widget("oauthRefreshToken");
                assertInstanceOf(EditBox.class, token);
                // The refresh token row is an edit box, but it is inactive.
                assertFalse(token.isActive(), "a secret is read-only");
                // click counts widgets from one, so the index in widgets() plus one hits the named
                // row; clicking the boolean turns allowYoutubeSearch from its default true to
                // false.
                HOST.client.gui.click(HOST.client.gui.widgets().indexOf(widget("allowYoutubeSearch")) + 1);
                // Only Save writes the file; both the file and the live value are checked after
                // it.
                HOST.client.gui.click(HOST.client.gui.widgets().indexOf(widget("Save")) + 1);
                return lines;
            });
            assertTrue(Files.readString(common).contains("allowYoutubeSearch = false"), seen.toString());
            assertFalse(SoundstageConfig.allowYoutubeSearch());
        } finally {
            // The screen is closed on the client before the file is restored, so no open screen is
            // left for the next test.
            onClient(() -> {
                HOST.client.setScreen(null);
                return null;
            });
            Files.writeString(common, original);
            Configs.reload(SoundstageConfigSpec.SPEC);
        }
    }

    private static AbstractWidget widget(String text) {
        // Widgets match on a substring of their label, so the first whose text contains the words
        // wins; with no match the failure lists what the screen shows.
        return HOST.client.gui.widgets().stream().filter(w -> w.getMessage().getString().contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + text + " in " + HOST.client.gui.describe()));
    }

    private static final ConfigSpec SYNCED;
    private static final IntSetting LEVEL;

    static {
        // A SERVER-scope spec with one setting, level, default 1 and kept within 0 to 10,
        // registered under the mod id srvtest for the sync test alone.
        ConfigSpec.Builder builder = ConfigSpec.builder("srv-synced", Scope.SERVER);
        LEVEL = builder.defineInRange("level", 1, 0, 10, "A SERVER-scope value for the sync test.");
        SYNCED = Configs.register("srvtest", builder.build());
    }

    @Test
    void serverValuesReachAClientOnARemoteServerAndClearOnLeave() throws IOException, InterruptedException {
        // A running local server is stopped so that a separate server can take its place.
        if (HOST.server != null && HOST.server.isRunning()) HOST.stopServer();
        // The test's name and its read-only check treat this server as remote to the client.
        HOST.server = new MinecraftServer(true);
        HOST.server.startServer();
        try {
            // The value is set before the join, so 7 is what the server sends the client.
            LEVEL.set(7);
            HOST.join("SrvRemote", 0);
            // One JVM holds both sides' spec: the server's local value moves on, the client keeps what was sent.
            LEVEL.set(2);
            // The test waits for the client to see 7, even though the server's own value is now 2.
            await("the server's value on the client", () -> LEVEL.get() == 7);
            // A screen built for srvtest holds the one SERVER setting.
            ConfigScreen screen = (ConfigScreen) onClient(() -> ConfigScreens.create("srvtest", null));
            assertFalse(onClient(() -> {
                HOST.client.setScreen(screen);
                boolean active = HOST.client.gui.widgets().get(0).isActive(); // the one row: level
                HOST.client.setScreen(null);
                return active;
            }), "a SERVER setting is read-only on a remote server");
            HOST.leave();
            // Once the client leaves, the value sent by the server is dropped and the local 2
            // shows again.
            assertEquals(2, LEVEL.get());
        } finally {
            HOST.stopServer();
            // The file written for the test spec is deleted, so the next run starts from default
            // 1.
            Files.deleteIfExists(Configs.file(SYNCED));
        }
    }
}
