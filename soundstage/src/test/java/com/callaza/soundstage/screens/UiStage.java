package com.callaza.soundstage.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/** The example host with a "Ui…" player, driven through its console verbs as a player would (x 50000..50400). */
public final class UiStage {
    private UiStage() {
    }

    public static ExampleHost joined(String name, int x, int z) throws IOException {
        com.callaza.soundstage.hearing.Stage.ownGameFolder("ui-game");
        ExampleHost host = ExampleHost.load(Dist.CLIENT);
        if (host.server == null || !host.server.isRunning()) host.startServer();
        host.leave();
        host.join(name, 4);
        run(host, "tp " + (x + 0.5) + " 1 " + (z + 0.5));
        return host;
    }

    public static void run(ExampleHost host, String... lines) {
        for (String line : lines) host.console(line);
    }

    /** The open screen, read on the client thread. */
    public static Screen screen(ExampleHost host) {
        return ExampleHost.call(host.client, () -> host.client.screen);
    }

    /** The open screen's widgets after a frame (widgets set their text as they draw), in the host's numbering (index + 1). */
    public static List<AbstractWidget> widgets(ExampleHost host) {
        return ExampleHost.call(host.client, () -> {
            host.client.gui.render();
            return host.client.gui.widgets();
        });
    }

    /** The host's number of the widget whose message is the translation ending in {@code key}; the text itself may not be translated yet. */
    public static int number(ExampleHost host, String key) {
        List<AbstractWidget> widgets = widgets(host);
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).getMessage() instanceof MutableComponent c && c.key() != null && c.key().endsWith(key)) return i + 1;
        }
        throw new AssertionError("no widget " + key + " on " + ExampleHost.call(host.client, host.client.gui::describe));
    }

    public static AbstractWidget widget(ExampleHost host, String key) {
        return widgets(host).get(number(host, key) - 1);
    }

    public static void click(ExampleHost host, String key) {
        run(host, "click " + number(host, key));
    }

    /** The text the screen drew in its last frame, joined. */
    public static String shown(ExampleHost host) {
        return String.join("\n", ExampleHost.call(host.client, () -> {
            host.client.gui.render();
            return host.client.gui.texts();
        }));
    }

    /** Waits for {@code done}, read on {@code thread}'s side by the caller. */
    public static void await(String what, Supplier<Boolean> done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            if (System.currentTimeMillis() > until) fail("never " + what);
            Thread.sleep(25);
        }
    }

    public static Path mediaFolder() {
        return FMLPaths.GAMEDIR.get().resolve("soundstage-media");
    }

    /** A file made by ffmpeg in the media folder ({@code media:name}); skips the test without ffmpeg. */
    public static String media(String name, String... arguments) throws Exception {
        Files.createDirectories(mediaFolder());
        List<String> command = new java.util.ArrayList<>(List.of(arguments));
        command.add(mediaFolder().resolve(name).toString());
        com.callaza.soundstage.playback.Play.ffmpeg(command.toArray(String[]::new));
        return "media:" + name;
    }

    /** A tone of {@code seconds} in the media folder. */
    public static String tone(String name, int hz, int seconds) throws Exception {
        return media(name, "-f", "lavfi", "-i", "sine=f=" + hz + ":d=" + seconds);
    }
}
