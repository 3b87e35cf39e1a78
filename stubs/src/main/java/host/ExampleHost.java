// Stand-in host: does what the NeoForge loader and the game do to start the mods on this machine, and no more.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Finds the mods through their {@code META-INF/neoforge.mods.toml}, constructs their {@code @Mod} classes on their
 * own buses, posts the registration and setup events, starts an integrated server with one level, joins one local
 * player on the client dist, and reads console lines. Run: {@code mvn -q -pl soundstage exec:java}.
 */
public final class ExampleHost {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern DISPLAY_NAME = Pattern.compile("displayName\\s*=\\s*\"([^\"]+)\"");
    private static ExampleHost instance;

    private final Dist dist;
    private final List<ModContainer> mods = new ArrayList<>();
    public MinecraftServer server;
    public Minecraft client;
    public ServerPlayer player;

    private ExampleHost(Dist dist) {
        this.dist = dist;
    }

    public static void main(String[] args) throws IOException {
        ExampleHost host = load(List.of(args).contains("--server") ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        host.startServer();
        if (host.dist.isClient()) host.join("Dev", 4);
        System.out.println("Ready. Type /command, or quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("quit")) {
            if (line.isBlank()) continue;
            try {
                host.console(line.strip());
            } catch (RuntimeException e) {
                System.out.println("[host] " + line.strip() + " failed: " + e);
            }
        }
        host.shutdown();
    }

    /** Loads the mods once per JVM: constructs them and posts the mod-bus events. */
    public static synchronized ExampleHost load(Dist dist) {
        if (instance != null) return instance;
        FMLEnvironment.setDist(dist);
        if (Boolean.getBoolean("host.resonance")) ModList.get().markPresent("resonance");
        net.minecraft.world.item.Items.AIR.getClass(); // the game's bootstrap: the vanilla items are registered first
        ExampleHost host = new ExampleHost(dist);
        try {
            host.constructMods();
            if (dist.isClient() && !System.getProperty(FileCaptureDevice.PROPERTY, "").isBlank()) FileCaptureDevice.offer();
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("the mods did not load", e);
        }
        host.postModEvents();
        instance = host;
        return host;
    }

    private void constructMods() throws IOException, URISyntaxException, ReflectiveOperationException {
        Map<String, Class<?>> entries = modClasses();
        ClassLoader loader = ExampleHost.class.getClassLoader();
        for (URL toml : java.util.Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String text;
            try (InputStream stream = toml.openStream()) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String section : text.split("\\[\\[")) {
                Matcher ids = MOD_ID.matcher(section);
                if (!section.startsWith("mods]]") || !ids.find()) continue;
                String modId = ids.group(1);
                IEventBus bus = BusBuilder.builder().build();
                Matcher names = DISPLAY_NAME.matcher(section);
                ModContainer container = new ModContainer(modId, names.find() ? names.group(1) : modId, bus);
                ModList.get().add(container);
                mods.add(container);
            }
        }
        // Dependencies first: a mod whose metadata names another mod's id is built after it.
        List<ModContainer> sorted = new ArrayList<>();
        mods.forEach(mod -> visit(mod, sorted));
        mods.clear();
        mods.addAll(sorted);
        for (ModContainer container : mods) {
            Class<?> entry = entries.get(container.getModId());
            if (entry != null) construct(entry, container);
        }
    }

    private void visit(ModContainer mod, List<ModContainer> sorted) {
        if (sorted.contains(mod)) return;
        for (String dependency : DEPENDENCIES.getOrDefault(mod.getModId(), List.of())) {
            mods.stream().filter(m -> m.getModId().equals(dependency)).findFirst().ifPresent(m -> visit(m, sorted));
        }
        sorted.add(mod);
    }

    private static final Map<String, List<String>> DEPENDENCIES = new LinkedHashMap<>();

    private void construct(Class<?> entry, ModContainer container) throws ReflectiveOperationException {
        Constructor<?> constructor = entry.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == Dist.class) args[i] = dist;
            else if (ModContainer.class.isAssignableFrom(types[i])) args[i] = container;
            else throw new IllegalStateException(entry + " asks the loader for a " + types[i]);
        }
        constructor.newInstance(args);
    }

    /** Every class on the class path annotated {@code @Mod}, by mod id. */
    private static Map<String, Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        Map<String, Class<?>> found = new LinkedHashMap<>();
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        ClassLoader loader = ExampleHost.class.getClassLoader();
        for (URL toml : java.util.Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String text;
            try (InputStream stream = toml.openStream()) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            recordDependencies(text);
            for (String name : classNames(toml)) {
                byte[] bytes;
                try (InputStream stream = loader.getResourceAsStream(name)) {
                    if (stream == null) continue;
                    bytes = stream.readAllBytes();
                }
                if (!contains(bytes, marker)) continue;
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) found.put(mod.value(), type);
            }
        }
        return found;
    }

    private static void recordDependencies(String toml) {
        Matcher sections = Pattern.compile("\\[\\[dependencies\\.([^\\]]+)]]([^\\[]*)").matcher(toml);
        while (sections.find()) {
            Matcher dep = MOD_ID.matcher(sections.group(2));
            if (dep.find()) DEPENDENCIES.computeIfAbsent(sections.group(1).strip(), k -> new ArrayList<>()).add(dep.group(1));
        }
    }

    /** The class files beside a mods.toml: in its folder tree or its jar. */
    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        String url = toml.toString();
        List<String> names = new ArrayList<>();
        if (url.startsWith("jar:")) {
            String jar = url.substring("jar:file:".length(), url.indexOf("!/"));
            try (ZipFile zip = new ZipFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                zip.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        }
        return names;
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i <= bytes.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) if (bytes[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    private void postModEvents() {
        List<ResourceKey<? extends Registry<?>>> registries = List.of(Registries.DATA_COMPONENT_TYPE, Registries.BLOCK,
                Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB);
        for (ResourceKey<? extends Registry<?>> key : registries) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Registry<?> registry = BuiltInRegistries.registry((ResourceKey) key);
            postEach(() -> new RegisterEvent(key, registry));
        }
        postEach(RegisterPayloadHandlersEvent::new);
        postEach(FMLCommonSetupEvent::new);
        if (dist.isClient()) {
            client = new Minecraft();
            postEach(RegisterKeyMappingsEvent::new);
            // One event for every mod, kept: the client draws with what was registered.
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            mods.forEach(mod -> mod.getEventBus().post(renderers));
            client.levelRenderer.registerBlockEntityRenderers(renderers.providers());
            RegisterSpecialModelRendererEvent specials = new RegisterSpecialModelRendererEvent();
            mods.forEach(mod -> mod.getEventBus().post(specials));
            client.specialModelRenderers.register(specials.renderers());
            AddClientReloadListenersEvent reload = new AddClientReloadListenersEvent();
            mods.forEach(mod -> mod.getEventBus().post(reload));
            postEach(FMLClientSetupEvent::new);
            client.start();
            reload.ordered().forEach(listener -> listener.reload(ResourceManager.EMPTY, Runnable::run, client).join());
        }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                    BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
            postEach(() -> new BuildCreativeModeTabContentsEvent(key));
        }
    }

    private void postEach(java.util.function.Supplier<? extends Event> event) {
        mods.forEach(mod -> mod.getEventBus().post(event.get()));
    }

    /** Starts an integrated (or, with --server, dedicated) server with one level. */
    public void startServer() {
        server = new MinecraftServer(!dist.isClient());
        server.overworld().setChangeListener(this::mirror);
        server.setMessageSink((to, message) -> System.out.println("[to " + to.getScoreboardName() + "] " + message.getString()));
        server.startServer();
    }

    /** Joins a local player to the server, with a permission level (4 for the singleplayer owner). */
    public ServerPlayer join(String name, int permissionLevel) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), id, name, permissionLevel);
        ClientLevel level = new ClientLevel();
        LocalPlayer local = new LocalPlayer(level, id, name);
        joined.connection = new ServerGamePacketListenerImpl(joined, client, () -> client.player);
        joined.setPos(0.5, 1, 0.5);
        local.setPos(0.5, 1, 0.5);
        client.submit(() -> {
            client.level = level;
            client.player = local;
            client.setConnection(new ClientPacketListener(server, joined));
            client.setSingleplayerServer(server.isDedicatedServer() ? null : server);
        }).join();
        server.placeNewPlayer(joined);
        client.submit(() -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local))).join();
        // As the game sends a joining player its chunks: the server's blocks and block entities reach its client level.
        server.submit(() -> server.overworld().positions().forEach(this::mirrorNow)).join();
        player = joined;
        return joined;
    }

    /** The local player leaves: logout on the client, then on the server. */
    public void leave() {
        if (player == null) return;
        LocalPlayer local = client.player;
        client.submit(() -> {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(local));
            client.setConnection(null);
            client.player = null;
            client.level = null;
        }).join();
        server.removePlayer(player);
        player = null;
    }

    /**
     * One frame of the level, drawn on the client thread: each block entity in the client level is drawn by its
     * registered renderer (state extracted, then submitted); returns what was submitted. See
     * {@link Minecraft#renderLevelFrame}.
     */
    public net.minecraft.client.renderer.SubmitNodeStorage renderFrame(float partialTick) {
        net.minecraft.client.renderer.SubmitNodeStorage[] frame = new net.minecraft.client.renderer.SubmitNodeStorage[1];
        client.submit(() -> frame[0] = client.renderLevelFrame(partialTick)).join();
        return frame[0];
    }

    /** A console line: a command when it starts with a slash, typed by the joined player if there is one. */
    public void console(String line) {
        if (line.startsWith("/")) {
            // Typed by the joined player, as in a singleplayer game's chat; by the console when no one is joined.
            server.submit(() -> server.getCommands().performPrefixedCommand(player != null ? player.createCommandSourceStack()
                    : server.createCommandSourceStack(), line)).join();
        } else if (client != null && line.matches("screen|click \\d{1,4}|click \\d{1,5}(\\.\\d+)? \\d{1,5}(\\.\\d+)?|type \\d{1,4} .+")) {
            // The open screen: "screen" lists its widgets; "click N" or "click X Y" and "type N text" act on it first.
            String[] words = line.split(" ", 3);
            client.submit(() -> {
                boolean taken = switch (words[0]) {
                    case "click" -> words.length == 3
                            ? client.gui.click(Double.parseDouble(words[1]), Double.parseDouble(words[2]))
                            : client.gui.click(Integer.parseInt(words[1]));
                    case "type" -> client.gui.type(Integer.parseInt(words[1]), words[2]);
                    default -> true;
                };
                if (!taken) System.out.println("Nothing took that.");
                client.gui.describe().forEach(System.out::println);
            }).join();
        } else if (player != null && !hand(line.split(" "))) {
            System.out.println("Unknown host verb: " + line.split(" ")[0]);
        }
    }

    /** What a player's hands do: hold, place, use, break, sneak, look, tp. */
    private boolean hand(String[] w) {
        switch (w[0]) {
            case "hold" -> hold(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "place" -> {
                hold(w[1], 1);
                useOn(pos(w, 2).below(), Direction.UP);
            }
            case "use" -> {
                if (w.length >= 4) useOn(pos(w, 1), w.length > 4 ? Direction.valueOf(w[4].toUpperCase()) : Direction.UP);
                else useItem();
            }
            case "break" -> server.submit(() -> server.overworld().removeBlock(pos(w, 1), false)).join();
            case "sneak" -> both(p -> p.setShiftKeyDown(w[1].equals("on")));
            case "look" -> both(p -> {
                p.setYRot(Float.parseFloat(w[1]));
                p.setXRot(Float.parseFloat(w[2]));
            });
            case "tp" -> both(p -> p.setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            default -> {
                return false;
            }
        }
        return true;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** Runs {@code change} on the server player (server thread) and the local player (client thread). */
    private void both(java.util.function.Consumer<Player> change) {
        server.submit(() -> change.accept(player)).join();
        if (client != null) client.submit(() -> change.accept(client.player)).join();
    }

    /** Runs {@code task} on a game thread and waits for its answer. */
    public static <T> T call(java.util.concurrent.Executor thread, java.util.function.Supplier<T> task) {
        return java.util.concurrent.CompletableFuture.supplyAsync(task, thread).join();
    }

    /** Puts a stack of a registered item in both players' main hands. */
    public void hold(String itemId, int count) {
        Item item = itemId.equals("air") ? null : BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        if (item == null && !itemId.equals("air")) throw new IllegalArgumentException("no item " + itemId);
        both(p -> p.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item, count)));
    }

    /** Uses the held item on a block face, as the game does: on the client first, then on the server. */
    public InteractionResult useOn(BlockPos pos, Direction face) {
        if (client != null) call(client, () -> useOn(client.player, client.level, pos, face));
        return call(server, () -> useOn(player, server.overworld(), pos, face));
    }

    private static InteractionResult useOn(Player p, Level level, BlockPos pos, Direction face) {
        ItemStack stack = p.getMainHandItem();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        BlockState state = level.getBlockState(pos);
        boolean bypass = p.isSecondaryUseActive() && !(p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult result = state.useItemOn(stack, level, p, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction) {
                result = state.useWithoutItem(level, p, hit);
                if (result.consumesAction()) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
    }

    /** Uses the held item in the air, on the client first, then on the server. */
    public InteractionResult useItem() {
        if (client != null) call(client, () -> heldItemUse(client.player, client.level));
        return call(server, () -> heldItemUse(player, server.overworld()));
    }

    private static InteractionResult heldItemUse(Player p, Level level) {
        ItemStack stack = p.getMainHandItem();
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(level, p, InteractionHand.MAIN_HAND);
    }

    /** Copies a changed block, and its block entity's update, from the server to the client's level. */
    private void mirror(BlockPos pos) {
        mirrorNow(pos);
        // Again once the server's current task is done, as the game sends changed blocks at the end of the tick: what
        // ran after the change in the same task (setPlacedBy after a placement, say) reaches the client too.
        if (client != null) server.execute(() -> mirrorNow(pos));
    }

    private void mirrorNow(BlockPos pos) {
        if (client == null) return;
        BlockState state = server.overworld().getBlockState(pos);
        BlockEntity blockEntity = server.overworld().getBlockEntity(pos);
        CompoundTag update = blockEntity != null && blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet
                ? packet.tag() : null;
        client.execute(() -> {
            if (client.level != null) client.level.mirror(pos, state, update);
        });
    }

    /** Leaves, stops the server (its stop events fire), then the client. */
    public void stopServer() {
        leave();
        server.halt(true);
    }

    public void shutdown() {
        stopServer();
        if (client != null) {
            client.stop();
            NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        }
        System.out.println("Stopped.");
    }
}
