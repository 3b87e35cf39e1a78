// Stand-in for Minecraft's I18n: client-side translation through Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {
    }

    /**
     * Minecraft fills in the arguments with String.format; this stub goes through
     * Component.translatable instead.
     */
    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
