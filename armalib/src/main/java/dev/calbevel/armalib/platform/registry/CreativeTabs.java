package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.Services;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;

/**
 * Creative inventory tabs, the same way on every loader.
 *
 * <pre>{@code
 * public static final RegistryEntry<CreativeModeTab> TAB =
 *     TABS.register("main", () -> CreativeTabs.builder()
 *         .title(Component.translatable("creativetab.mymod.main"))
 *         .icon(() -> new ItemStack(Items.DIAMOND))
 *         .displayItems((params, output) -> {
 *             output.accept(Items.DIAMOND);
 *         })
 *         .build());
 * }</pre>
 */
public final class CreativeTabs {

    private CreativeTabs() {}

    /**
     * A tab with only a title and an icon; add its items with {@link #append}.
     *
     * @throws NullPointerException if {@code icon} is null
     */
    public static CreativeModeTab create(Component title, Supplier<ItemStack> icon) {
        // Only the icon is checked here; the title goes to the builder as it is.
        Objects.requireNonNull(icon, "icon");
        // This uses the same platform builder as builder(), with no display items; items are added
        // later through append.
        return builder().title(title).icon(icon).build();
    }

    /** A builder for a tab, with whatever display item listeners the caller adds. */
    public static CreativeModeTab.Builder builder() {
        return Services.PLATFORM.creativeTabBuilder();
    }

    /** Adds items to a registered tab, from anywhere in the mod. */
    @SafeVarargs
    public static void append(RegistryEntry<CreativeModeTab> tab, Supplier<? extends ItemLike>... items) {
        append(tab.key(), items);
    }

    /**
     * Adds items to a tab by its key, including one provided by another mod.
     *
     * @throws IllegalArgumentException if {@code tab} is not a creative tab's key
     */
    @SafeVarargs
    public static void append(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike>... items) {
        Objects.requireNonNull(tab, "tab");
        // Generics are erased at runtime, so the key's registry is checked explicitly before
        // anything is added.
        if (!tab.isFor(Registries.CREATIVE_MODE_TAB)) {
            throw new IllegalArgumentException(tab + " is not a creative tab");
        }
        // List.of rejects null, so a null array or null supplier throws NullPointerException here,
        // before the platform sees any item.
        Services.PLATFORM.appendToCreativeTab(tab, List.of(items));
    }
}
