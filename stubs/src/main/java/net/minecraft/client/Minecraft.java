// Stand-in for Minecraft's client: the local player and level, its connection, and a 20-per-second client thread.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static volatile Minecraft instance;
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    private volatile ClientPacketListener connection;
    private volatile boolean running;

    public Minecraft() {
        super("Client");
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host side: joins or leaves a server. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Starts the client thread: tasks, then a tick and a frame, 20 times a second. */
    public void start() {
        running = true;
        thread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                runAllTasks();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    next = System.nanoTime();
                }
            }
            runAllTasks();
        }, "Render thread");
        thread.start();
    }

    public void stop() {
        running = false;
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
