/*
 * Registers one block item for each soundstage block, plus the speaker link item, all under the
 * soundstage namespace. Each supplier first builds Item.Properties carrying the item's resource
 * key, and the item is constructed from those properties. Block items fetch their block through
 * ModBlocks entries with get(), so the blocks must already be registered when these suppliers run.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.item.SpeakerLinkItem;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class ModItems {
	public static final Registrar<Item> ITEMS = Registrar.create("soundstage", Registries.ITEM);

	/**
	 * Each caller passes the same path it registers under. For example, "speaker" sets the id
	 * soundstage:speaker, which matches the registry name given to ITEMS.register.
	 */
	private static Item.Properties itemProps(String path) {
		Item.Properties properties = new Item.Properties();
		properties.setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("soundstage", path)));
		return properties;
	}

	/**
	 * Builds on itemProps, so the resource key is already set before the description prefix is
	 * switched.
	 */
	private static Item.Properties blockItemProps(String path) {
		// Block-backed items use the block's description key.
		Item.Properties properties = itemProps(path);
		properties.useBlockDescriptionPrefix();
		return properties;
	}

	public static final RegistryEntry<Item> SPEAKER_ITEM = ITEMS.register("speaker", () -> new BlockItem(ModBlocks.SPEAKER_BLOCK.get(), blockItemProps("speaker")));
	public static final RegistryEntry<Item> SATELLITE_SPEAKER_ITEM = ITEMS.register("satellite_speaker", () -> new BlockItem(ModBlocks.SATELLITE_SPEAKER_BLOCK.get(), blockItemProps("satellite_speaker")));
	public static final RegistryEntry<Item> CENTER_SPEAKER_ITEM = ITEMS.register("center_speaker", () -> new BlockItem(ModBlocks.CENTER_SPEAKER_BLOCK.get(), blockItemProps("center_speaker")));
	public static final RegistryEntry<Item> SUBWOOFER_ITEM = ITEMS.register("subwoofer", () -> new BlockItem(ModBlocks.SUBWOOFER_BLOCK.get(), blockItemProps("subwoofer")));
	public static final RegistryEntry<Item> PARTY_BOX_ITEM = ITEMS.register("party_box", () -> new BlockItem(ModBlocks.PARTY_BOX_BLOCK.get(), blockItemProps("party_box")));
	public static final RegistryEntry<Item> RECEIVER_ITEM = ITEMS.register("receiver", () -> new BlockItem(ModBlocks.RECEIVER_BLOCK.get(), blockItemProps("receiver")));
	public static final RegistryEntry<Item> SCREEN_ITEM = ITEMS.register("screen", () -> new BlockItem(ModBlocks.SCREEN_BLOCK.get(), blockItemProps("screen")));
	/**
	 * This is not a BlockItem, so it uses plain itemProps without the block prefix. stacksTo(1)
	 * caps each stack of it at a single item.
	 */
	public static final RegistryEntry<Item> SPEAKER_LINK = ITEMS.register("speaker_link", () -> new SpeakerLinkItem(itemProps("speaker_link").stacksTo(1)));

	/**
	 * Commits every item entry above. The block-item suppliers call ModBlocks entries, so they
	 * rely on the blocks being registered first.
	 */
	public static void init() { ITEMS.commit(); }
}
