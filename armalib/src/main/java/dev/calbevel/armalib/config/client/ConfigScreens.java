/*
 * Builds per-mod config screens for NeoForge's mod list. offer registers a factory extension on
 * the mod's container that calls create, which applies any theme set through theme for that mod
 * id. fromModList asks whatever factory the container holds, and returns null when the mod or its
 * factory is missing.
 */
package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.ui.Theme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class ConfigScreens {

    /**
     * Themes keyed by mod id; a later theme call for the same id replaces the earlier one.
     */
    private static final Map<String, Theme> THEMES = new ConcurrentHashMap<>();

    private ConfigScreens() {
    }

    public static void offer(String modId) {
        ModList.get().getModContainerById(modId).ifPresent(mod -> mod.registerExtensionPoint(
                IConfigScreenFactory.class,
                (IConfigScreenFactory) (container, parent) -> create(modId, parent)));
    }

    public static void theme(String modId, Theme theme) {
        THEMES.put(modId, theme);
    }

    public static Screen create(String modId, Screen parent) {
        // A mod with no specs gets no screen, so null is returned; mods without a theme use
        // Theme.DEFAULT.
        return Configs.specs(modId).isEmpty() ? null : new ConfigScreen(modId, THEMES.getOrDefault(modId, Theme.DEFAULT), parent);
    }

    public static Screen fromModList(String modId, Screen parent) {
        return ModList.get().getModContainerById(modId)
                .flatMap(mod -> mod.getCustomExtension(IConfigScreenFactory.class)
                        .map(factory -> factory.createScreen(mod, parent)))
                .orElse(null);
    }

    public static String modName(String modId) {
        // Falls back to the raw id when no container matches.
        return ModList.get().getModContainerById(modId).map(mod -> mod.getModInfo().getDisplayName()).orElse(modId);
    }
}
