// Stand-in for Minecraft's (integrated) server: one level, a player list, commands and a 20-per-second tick thread.
package net.minecraft.server;

import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer extends BlockableEventLoop<Runnable> implements CommandSource {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this);
    private final boolean dedicated;
    private volatile boolean running;
    private int tickCount;
    private BiConsumer<ServerPlayer, Component> messageSink = (player, message) -> { };
    private final CountDownLatch stopped = new CountDownLatch(1);

    public MinecraftServer(boolean dedicated) {
        super("Server");
        this.dedicated = dedicated;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return java.util.List.of(overworld);
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSingleplayer() {
        return !dedicated;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Set by the host when the singleplayer game is paused (its pause menu); a dedicated server never pauses. */
    private volatile boolean paused;

    public boolean isPaused() {
        return paused;
    }

    /** Host side: the singleplayer client pauses or resumes the game, and the integrated server follows it. */
    public void setPaused(boolean paused) {
        this.paused = paused && !dedicated;
    }

    /** The server's folder: the game folder (singleplayer and this host alike). */
    public java.nio.file.Path getServerDirectory() {
        return net.neoforged.fml.loading.FMLPaths.GAMEDIR.get();
    }

    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The console: full permission, feedback printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    /** Host side: where messages sent to players go besides the player. */
    public void setMessageSink(BiConsumer<ServerPlayer, Component> sink) {
        this.messageSink = sink;
    }

    public void onPlayerMessage(ServerPlayer player, Component message) {
        messageSink.accept(player, message);
    }

    /** Posts the start events, registers the commands and starts the tick thread. */
    public void startServer() {
        running = true;
        CountDownLatch started = new CountDownLatch(1);
        thread = new Thread(() -> runServer(started), "Server thread");
        thread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runServer(CountDownLatch started) {
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        net.minecraft.world.level.LevelSave.load(overworld); // the world as the last stop saved it
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(),
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED, new net.minecraft.commands.CommandBuildContext() { }));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        started.countDown();
        long next = System.nanoTime();
        while (running) {
            runAllTasks();
            tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        net.minecraft.world.level.LevelSave.save(overworld);
        for (ServerPlayer player : playerList.getPlayers()) disconnect(player);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        stopped.countDown();
    }

    protected void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Adds a player and posts its login on the server thread. */
    public void placeNewPlayer(ServerPlayer player) {
        submit(() -> {
            playerList.add(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }).join();
    }

    /** Removes a player and posts its logout on the server thread. */
    public void removePlayer(ServerPlayer player) {
        submit(() -> disconnect(player)).join();
    }

    private void disconnect(ServerPlayer player) {
        if (!playerList.getPlayers().contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.remove(player);
    }

    /** Stops the tick thread after this tick and waits for the stop events. */
    public void halt(boolean wait) {
        running = false;
        if (wait) {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
