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

import net.minecraft.client.Minecraft;

/**
 * The client half of {@link ConfigSync}: applying server-authoritative values, and the memory rule - a
 * client with no connection holds no remote state. Leaving a server restores every {@link Scope#SERVER}
 * spec to its own values.
 *
 * <p>Also the single source of truth for "the server owns these settings right now" ({@link #onRemoteServer}).
 */
public final class ConfigClientSync {
    /** Unknown-name warnings already logged this session, deduplicated by spec name - `Set.add` reports first-time. */
    private static final Set<String> UNKNOWN = ConcurrentHashMap.newKeySet();

    private ConfigClientSync() {}

    public static void init() {
        ClientNetwork.handle(ConfigSync.ValuesPayload.TYPE, (payload, context) -> {
            // A local server is the authority this machine is serving - remote values never shadow it.
            if (context.client().m_91092_() != null) return;
            ConfigSpec spec = Configs.byName(payload.spec());
            // A spec known here but not SERVER-scoped is refused too, so remote values only ever
            // land on SERVER specs.
            if (spec == null || spec.scope() != Scope.SERVER) {
                // Warn once per spec name.
                if (UNKNOWN.add(payload.spec())) {
                    ArmaConfig.LOGGER.warn("The server sent settings for '{}', which this client has no SERVER config of; ignored", payload.spec());
                }
                return;
            }
            // Mismatches are normal across mod versions: this side's own value stays in effect.
            List<String> refused = spec.applyRemote(AonTrees.toTree(payload.values()));
            // Refused entries are reported one line each. Nothing here rejects the payload as a
            // whole.
            for (String line : refused) {
                ArmaConfig.LOGGER.warn("Config {}: {}; this client's own value stays in effect", spec.name(), line);
            }
        });

        // Every SERVER spec is cleared, not just those the server sent, so no remote value
        // outlives the connection.
        ClientPlayerEvents.LEAVE.register(player -> {
            for (ConfigSpec spec : Configs.all()) {
                if (spec.scope() == Scope.SERVER) spec.clearRemote();
            }
        });
    }

    /**
     * Whether a remote server currently owns shared settings: connected, and not hosting the world locally.
     * Also the gate for the settings screen locking {@link Scope#SERVER} controls.
     */
    public static boolean onRemoteServer() {
        Minecraft client = Minecraft.m_91087_();
        return client.m_91403_() != null && client.m_91092_() == null;
    }
}
