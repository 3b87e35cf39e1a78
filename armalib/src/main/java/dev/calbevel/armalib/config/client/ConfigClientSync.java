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

public final class ConfigClientSync {

    /** Config names already warned about, so each unknown one is reported once. */
    private static final Set<String> UNKNOWN = ConcurrentHashMap.newKeySet();

    private ConfigClientSync() {}

    public static void init() {
        ClientNetwork.handle(ConfigSync.ValuesPayload.TYPE, (payload, context) -> {
            Minecraft client = context.client();
            // A player hosting their own singleplayer server already has these values right here in their game.
            if (client.getSingleplayerServer() != null) {
                return;
            }
            ConfigSpec spec = Configs.byName(payload.spec());
            // A local config with that name but a non-SERVER scope is treated like an unknown one.
            if (spec == null || spec.scope() != Scope.SERVER) {
                // No SERVER config of that name here; warned once per name.
                if (UNKNOWN.add(payload.spec())) {
                    ArmaConfig.LOGGER.warn("The server sent settings for '{}', which this client has no SERVER config of; ignored",
                            payload.spec());
                }
                return;
            }
            // Values this client refuses are logged by name, and the player's own value stands.
            List<String> refused = spec.applyRemote(AonTrees.toTree(payload.values()));
            for (String line : refused) {
                ArmaConfig.LOGGER.warn("Config {}: {}; this client's own value stays in effect", spec.name(), line);
            }
        });

        // On leaving, drop the values received from the server.
        ClientPlayerEvents.LEAVE.register(player -> {
            // Every SERVER config is cleared, including ones the server never sent.
            for (ConfigSpec spec : Configs.all()) {
                if (spec.scope() == Scope.SERVER) {
                    spec.clearRemote();
                }
            }
        });
    }

    /** Is the player currently in a server they did not host themselves? */
    public static boolean onRemoteServer() {
        Minecraft client = Minecraft.getInstance();
        // Connected, but not hosting the integrated server.
        return client.getConnection() != null && client.getSingleplayerServer() == null;
    }
}
