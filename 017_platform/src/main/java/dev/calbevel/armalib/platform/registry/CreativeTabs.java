package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.Services;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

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
    public static class_1761 create(class_2561 title, Supplier<class_1799> icon) {
        // Only the icon is checked here; the title goes to the builder as it is.
        Objects.requireNonNull(icon, "icon");
        // This uses the same platform builder as builder(), with no display items; items are added
        // later through append.
        return builder().method_47321(title).method_47320(icon).method_47324();
    }

    /** A builder for a tab, with whatever display item listeners the caller adds. */
    public static class_1761.class_7913 builder() {
        return Services.PLATFORM.creativeTabBuilder();
    }

    /** Adds items to a registered tab, from anywhere in the mod. */
    @SafeVarargs
    public static void append(RegistryEntry<class_1761> tab, Supplier<? extends class_1935>... items) {
        append(tab.key(), items);
    }

    /**
     * Adds items to a tab by its key, including one provided by another mod.
     *
     * @throws IllegalArgumentException if {@code tab} is not a creative tab's key
     */
    @SafeVarargs
    public static void append(class_5321<class_1761> tab, Supplier<? extends class_1935>... items) {
        Objects.requireNonNull(tab, "tab");
        // Generics are erased at runtime, so the key's registry is checked explicitly before
        // anything is added.
        if (!tab.method_31163(class_7924.field_44688)) {
            throw new IllegalArgumentException(tab + " is not a creative tab");
        }
        // List.of rejects null, so a null array or null supplier throws NullPointerException here,
        // before the platform sees any item.
        Services.PLATFORM.appendToCreativeTab(tab, List.of(items));
    }
}
