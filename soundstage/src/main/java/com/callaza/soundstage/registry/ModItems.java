/*
 * Registers the mod's items under soundstage: a block item for each of the seven blocks, plus the
 * speaker link, remote and mixtape items. Every item gets its Properties from itemProps, which
 * stamps the item id. Block items also take their display name from the block. init commits
 * everything queued on ITEMS.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.item.MixtapeItem;
import com.callaza.soundstage.item.RemoteItem;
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
	 * Minecraft requires the id on the Properties before the Item is built; the name passed here
	 * must equal the name given to register, e.g. "speaker" yields soundstage:speaker for both.
	 */
	private static Item.Properties itemProps(String name) {
		Item.Properties p = new Item.Properties();
		p.setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("soundstage", name)));
		return p;
	}

	// For block items: the display name uses the block's description key.
	private static Item.Properties blockItemProps(String name) {
		// Builds on itemProps, so the id is still set before the description prefix is changed.
		Item.Properties p = itemProps(name);
		p.useBlockDescriptionPrefix();
		return p;
	}

	/**
	 * Each block item's supplier reads ModBlocks, so it can only succeed once that block is
	 * registered; the name string appears twice per entry and both copies must match.
	 */
	public static final RegistryEntry<Item> SPEAKER_ITEM =
			ITEMS.register("speaker", () -> new BlockItem(ModBlocks.SPEAKER_BLOCK.get(), blockItemProps("speaker")));

	public static final RegistryEntry<Item> SATELLITE_SPEAKER_ITEM =
			ITEMS.register("satellite_speaker", () -> new BlockItem(ModBlocks.SATELLITE_SPEAKER_BLOCK.get(), blockItemProps("satellite_speaker")));

	public static final RegistryEntry<Item> CENTER_SPEAKER_ITEM =
			ITEMS.register("center_speaker", () -> new BlockItem(ModBlocks.CENTER_SPEAKER_BLOCK.get(), blockItemProps("center_speaker")));

	public static final RegistryEntry<Item> SUBWOOFER_ITEM =
			ITEMS.register("subwoofer", () -> new BlockItem(ModBlocks.SUBWOOFER_BLOCK.get(), blockItemProps("subwoofer")));

	public static final RegistryEntry<Item> PARTY_BOX_ITEM =
			ITEMS.register("party_box", () -> new BlockItem(ModBlocks.PARTY_BOX_BLOCK.get(), blockItemProps("party_box")));

	public static final RegistryEntry<Item> RECEIVER_ITEM =
			ITEMS.register("receiver", () -> new BlockItem(ModBlocks.RECEIVER_BLOCK.get(), blockItemProps("receiver")));

	public static final RegistryEntry<Item> SCREEN_ITEM =
			ITEMS.register("screen", () -> new BlockItem(ModBlocks.SCREEN_BLOCK.get(), blockItemProps("screen")));

	/**
	 * stacksTo(1) keeps each link item in its own stack, so per-stack data isn't shared by merged
	 * items.
	 */
	public static final RegistryEntry<Item> SPEAKER_LINK =
			ITEMS.register("speaker_link", () -> new SpeakerLinkItem(itemProps("speaker_link").stacksTo(1)));

	/**
	 * Single-stacked like the link item, which keeps each remote's REMOTE_LINK position on one
	 * item rather than a merged stack.
	 */
	public static final RegistryEntry<Item> REMOTE =
			ITEMS.register("remote", () -> new RemoteItem(itemProps("remote").stacksTo(1)));

	/**
	 * Queues the URLs in its custom data on the receiver it is used on.
	 */
	public static final RegistryEntry<Item> MIXTAPE =
			ITEMS.register("mixtape", () -> new MixtapeItem(itemProps("mixtape")));

	/**
	 * The only place ITEMS is committed.
	 */
	public static void init() {
		ITEMS.commit();
	}
}
