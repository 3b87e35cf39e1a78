// Stand-in for Minecraft's client: the local player and level, its connection, and a 20-per-second client thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static volatile Minecraft instance;
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    private volatile ClientPacketListener connection;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The server this client hosts, or null when it joined a remote one. */
    private volatile net.minecraft.server.MinecraftServer singleplayerServer;
    private volatile boolean running;
    /** A 1280x720 window at GUI scale 2: screens lay out on 640x360. */
    private final Window window = new Window(1280, 720, 2);
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    /** The open screen, or null; opened and closed through {@link Gui#setScreen}. */
    public volatile Screen screen;
    private final TextureManager textureManager = new TextureManager();
    private final ToastComponent toasts = new ToastComponent(this);
    private final SoundManager soundManager = new SoundManager();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(1280, 720);
    /** Runs the block entity renderers; see {@link #renderLevelFrame}. */
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    /** The special item model renderer types registered through the host's event. */
    public final SpecialModelRenderers specialModelRenderers = new SpecialModelRenderers();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();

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
    public net.minecraft.server.MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** Host side: the server this client hosts, or null for a remote one. */
    public void setSingleplayerServer(net.minecraft.server.MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The host's resources are the classpath's. */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return net.minecraft.server.packs.resources.ResourceManager.EMPTY;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    /**
     * Host side: one frame of the level, as the game draws it each frame. The main camera goes to the local player's
     * eyes (1.62 above its feet, looking its way), then every block entity in the client level is drawn by its
     * registered renderer: its render state is extracted and submitted to a collector that records the submissions,
     * and the after-block-entities and after-level stages are posted. Returns what was submitted. Call it on the
     * client thread.
     */
    public SubmitNodeStorage renderLevelFrame(float partialTick) {
        Camera camera = gameRenderer.getMainCamera();
        LocalPlayer viewer = player;
        if (viewer != null) {
            camera.setPosition(new net.minecraft.world.phys.Vec3(viewer.getX(), viewer.getY() + 1.62, viewer.getZ()));
            camera.setRotation(viewer.getYRot(), viewer.getXRot());
        }
        Matrix4f modelView = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(options.fov().get()),
                (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
        levelRenderer.renderLevel(DeltaTracker.of(partialTick), false, camera, gameRenderer, new LightTexture(),
                modelView, projection);
        return levelRenderer.lastFrame();
    }

    private boolean frameFailed;

    /** A frame, as the game draws each: the level (when there is one), then the GUI; a failure is printed once and later frames go on. */
    private void drawFrame() {
        try {
            if (level != null) renderLevelFrame(1.0F);
            gui.render();
        } catch (RuntimeException failure) {
            if (!frameFailed) failure.printStackTrace();
            frameFailed = true;
        }
    }

    /** Starts the client thread: tasks, then a tick and a frame (the level's, see {@link #renderLevelFrame}), 20 times a second. */
    public void start() {
        running = true;
        thread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                runAllTasks();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                soundManager.tick(false);
                if (level != null) level.tick();
                Screen open = screen;
                if (open != null) open.tick();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                drawFrame();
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
        soundManager.destroy();
    }
}
