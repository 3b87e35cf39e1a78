/*
 * Registers the seven soundstage blocks. Each is built by a supplier whose
 * BlockBehaviour.Properties carry a resource key equal to its register name. All seven share
 * strength 1.5 destroy time and 6.0 explosion resistance, and none occludes its neighbours. The
 * five speaker-type blocks use wood map colour and sound, the receiver uses metal, and the screen
 * pairs a black map colour with metal sound.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.PartyBoxBlock;
import com.callaza.soundstage.block.ReceiverBlock;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlock;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.block.speaker.SubwooferBlock;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class ModBlocks {
	public static final Registrar<Block> BLOCKS = Registrar.create("soundstage", Registries.BLOCK);

	/**
	 * Starts from empty properties and sets the id first. Each caller passes its own register
	 * name, so for example "receiver" gives soundstage:receiver for both the properties and the
	 * registry entry.
	 */
	private static BlockBehaviour.Properties props(String path) {
		BlockBehaviour.Properties properties = BlockBehaviour.Properties.of();
		properties.setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("soundstage", path)));
		return properties;
	}

	/**
	 * noOcclusion stops faces of neighbouring blocks from being culled against this one, which
	 * suits a model that does not fill the whole cube. strength takes destroy time first and
	 * explosion resistance second.
	 */
	public static final RegistryEntry<Block> SPEAKER_BLOCK = BLOCKS.register("speaker", () ->
			new SpeakerBlock(props("speaker")
					.mapColor(MapColor.WOOD)
					.sound(SoundType.WOOD)
					.strength(1.5f, 6.0f)
					.noOcclusion()));
	public static final RegistryEntry<Block> SATELLITE_SPEAKER_BLOCK = BLOCKS.register("satellite_speaker", () ->
			new SatelliteSpeakerBlock(props("satellite_speaker")
					.mapColor(MapColor.WOOD)
					.sound(SoundType.WOOD)
					.strength(1.5f, 6.0f)
					.noOcclusion()));
	public static final RegistryEntry<Block> CENTER_SPEAKER_BLOCK = BLOCKS.register("center_speaker", () ->
			new CenterSpeakerBlock(props("center_speaker")
					.mapColor(MapColor.WOOD)
					.sound(SoundType.WOOD)
					.strength(1.5f, 6.0f)
					.noOcclusion()));
	public static final RegistryEntry<Block> SUBWOOFER_BLOCK = BLOCKS.register("subwoofer", () ->
			new SubwooferBlock(props("subwoofer")
					.mapColor(MapColor.WOOD)
					.sound(SoundType.WOOD)
					.strength(1.5f, 6.0f)
					.noOcclusion()));
	public static final RegistryEntry<Block> PARTY_BOX_BLOCK = BLOCKS.register("party_box", () ->
			new PartyBoxBlock(props("party_box")
					.mapColor(MapColor.WOOD)
					.sound(SoundType.WOOD)
					.strength(1.5f, 6.0f)
					.noOcclusion()));
	/**
	 * Only the map colour and sound differ from the speakers: metal replaces wood. Strength and
	 * noOcclusion are unchanged.
	 */
	public static final RegistryEntry<Block> RECEIVER_BLOCK = BLOCKS.register("receiver", () ->
			new ReceiverBlock(props("receiver")
					.mapColor(MapColor.METAL)
					.sound(SoundType.METAL)
					.strength(1.5f, 6.0f)
					.noOcclusion()));
	/**
	 * Map colour and sound are set independently here. The screen shows black on maps but still
	 * uses the metal sound type.
	 */
	public static final RegistryEntry<Block> SCREEN_BLOCK = BLOCKS.register("screen", () ->
			new ScreenBlock(props("screen")
					.mapColor(MapColor.COLOR_BLACK)
					.sound(SoundType.METAL)
					.strength(1.5f, 6.0f)
					.noOcclusion()));

	/**
	 * Commits every block entry. ModItems and ModBlockEntities call get() on these entries, so
	 * they depend on this registrar.
	 */
	public static void init() { BLOCKS.commit(); }
}
