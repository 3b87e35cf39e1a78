/*
 * Registers a single creative tab, titled by the translation key
 * itemGroup.soundstage.soundstage_tab and using a stack of the speaker item as its icon.
 */
package com.callaza.soundstage.registry;

import dev.calbevel.armalib.platform.registry.CreativeTabs;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class ModTabs {
	public static final Registrar<CreativeModeTab> TABS =
			Registrar.create("soundstage", Registries.CREATIVE_MODE_TAB);

	/**
	 * The icon is passed as a supplier rather than a ready-made stack, so
	 * ModItems.SPEAKER_ITEM.get() is deferred until the tab invokes it.
	 */
	public static final RegistryEntry<CreativeModeTab> SOUNDSTAGE_TAB = TABS.register("soundstage_tab",
			() -> CreativeTabs.create(
					Component.translatable("itemGroup.soundstage.soundstage_tab"),
					() -> new ItemStack(ModItems.SPEAKER_ITEM.get())));

	public static void init() { TABS.commit(); }
}
