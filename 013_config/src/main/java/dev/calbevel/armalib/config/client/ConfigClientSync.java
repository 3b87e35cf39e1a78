package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.config.ArmaConfig;
import dev.calbevel.armalib.config.ConfigSync;
import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.AonTrees;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Applying server-sent values on the client: the client half of
 * {@link ConfigSync}.
 */
public final class ConfigClientSync {

    /** Names already warned about, so a mismatch costs one line per session. */
    private static final Set<String> UNKNOWN = ConcurrentHashMap.newKeySet();

    private ConfigClientSync() {
    }

    /**
     * Register the handler for received values, and drop them again when the
     * player leaves.
     */
    public static void init() {
        ClientNetwork.handle(ConfigSync.ValuesPayload.TYPE,
                (payload, context) -> {
                    class_310 client = context.client();
                    // With a local server running, its values are already the
                    // authoritative ones.
                    if (client.method_1576() != null) return;
                    ConfigSpec spec = Configs.byName(payload.spec());
                    if (spec == null || spec.scope() != Scope.SERVER) {
                        // A spec this client lacks, or one it treats as
                        // local: its own values stay.
                        if (UNKNOWN.add(payload.spec())) {
                            ArmaConfig.LOGGER.warn(
                                    "The server sent settings for '{}', which this client has no SERVER config of; ignored",
                                    payload.spec());
                        }
                        return;
                    }
                    // applyRemote returns one line per refused value. Each is logged, and those
                    // settings keep the client's own value.
                    List<String> refused = spec.applyRemote(AonTrees.toTree(payload.values()));
                    for (String line : refused) {
                        ArmaConfig.LOGGER.warn("Config {}: {}; this client's own value stays in effect",
                                spec.name(), line);
                    }
                });

        // Server-sent values are dropped from every SERVER spec on leaving, so they do not carry
        // over into the next world.
        ClientPlayerEvents.LEAVE.register(player -> {
            // This covers all specs, not only those the last server sent.
            for (ConfigSpec spec : Configs.all()) {
                if (spec.scope() == Scope.SERVER) {
                    spec.clearRemote();
                }
            }
        });
    }

    /**
     * Whether the client is connected to a world it is not hosting itself.
     */
    public static boolean onRemoteServer() {
        class_310 client = class_310.method_1551();
        return client.method_1562() != null && client.method_1576() == null;
    }
}
