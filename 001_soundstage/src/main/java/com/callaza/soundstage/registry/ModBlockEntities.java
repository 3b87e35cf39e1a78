/*
 * Registers seven block entity types under the soundstage namespace, one each for the speaker,
 * satellite, center speaker, subwoofer, party box, receiver and screen blocks, and binds each type
 * to its single block from ModBlocks. Each type is built inside a supplier, so neither the
 * constructor reference nor the ModBlocks lookup runs when this class loads. Those suppliers read
 * ModBlocks entries, so they can only succeed once the matching blocks exist. Callers must invoke
 * init so the queued entries are committed.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SubwooferBlockEntity;

import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {
	/**
	 * Every entry below is queued on this one Registrar, so any entry registered through it is
	 * committed by init.
	 */
	public static final Registrar<BlockEntityType<?>> BLOCK_ENTITIES =
			Registrar.create("soundstage", Registries.BLOCK_ENTITY_TYPE);

	/**
	 * The registry name gives the id soundstage:speaker, and SPEAKER_BLOCK is the only block
	 * listed for this type; each entry below follows the same one-block pattern, so a new block
	 * variant needs its own entry here.
	 */
	public static final RegistryEntry<BlockEntityType<SpeakerBlockEntity>> SPEAKER_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("speaker", () -> BlockEntityTypes.create(SpeakerBlockEntity::new, true, ModBlocks.SPEAKER_BLOCK.get()));

	public static final RegistryEntry<BlockEntityType<SatelliteSpeakerBlockEntity>> SATELLITE_SPEAKER_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("satellite_speaker", () -> BlockEntityTypes.create(SatelliteSpeakerBlockEntity::new, true, ModBlocks.SATELLITE_SPEAKER_BLOCK.get()));

	public static final RegistryEntry<BlockEntityType<CenterSpeakerBlockEntity>> CENTER_SPEAKER_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("center_speaker", () -> BlockEntityTypes.create(CenterSpeakerBlockEntity::new, true, ModBlocks.CENTER_SPEAKER_BLOCK.get()));

	public static final RegistryEntry<BlockEntityType<SubwooferBlockEntity>> SUBWOOFER_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("subwoofer", () -> BlockEntityTypes.create(SubwooferBlockEntity::new, true, ModBlocks.SUBWOOFER_BLOCK.get()));

	public static final RegistryEntry<BlockEntityType<PartyBoxBlockEntity>> PARTY_BOX_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("party_box", () -> BlockEntityTypes.create(PartyBoxBlockEntity::new, true, ModBlocks.PARTY_BOX_BLOCK.get()));

	public static final RegistryEntry<BlockEntityType<ReceiverBlockEntity>> RECEIVER_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("receiver", () -> BlockEntityTypes.create(ReceiverBlockEntity::new, true, ModBlocks.RECEIVER_BLOCK.get()));

	public static final RegistryEntry<BlockEntityType<ScreenBlockEntity>> SCREEN_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("screen", () -> BlockEntityTypes.create(ScreenBlockEntity::new, true, ModBlocks.SCREEN_BLOCK.get()));

	/**
	 * The fields above only call register; this is the single place that commits them.
	 */
	public static void init() {
		BLOCK_ENTITIES.commit();
	}
}
