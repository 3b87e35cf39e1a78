/*
 * Registers a block entity type for each soundstage block. Each type ties a block entity
 * constructor to exactly one block, which is fetched from ModBlocks with get(), so block
 * registration has to be in place first. opOnlyDataOff is a separate query: it reads a rig staging
 * flag on the server side and logs a warning whenever that flag reports the receiver's data
 * restriction as off.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SubwooferBlockEntity;

import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.LoggerFactory;

public class ModBlockEntities {
	public static final Registrar<BlockEntityType<?>> BLOCK_ENTITIES = Registrar.create("soundstage", Registries.BLOCK_ENTITY_TYPE);

	/**
	 * The five speaker-type entries follow one pattern: register name, constructor reference, and
	 * the matching ModBlocks entry. A new block type needs all three kept in step.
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

	/**
	 * True on a server whose rig stages {@code soundstage:op-only-data} as {@code flag-off}; a warning is
	 * then logged. The receiver's block entity type keeps the op-only data restriction either way.
	 */
	public static boolean opOnlyDataOff() {
		// When Platform.isClient() is true, the && short-circuits, so RigStaging is never queried
		// and the result is false. Example: off a client, if
		// serverStages("soundstage:op-only-data", "flag-off") returns true, the result is true.
		boolean off = !Platform.isClient()
			&& RigStaging.serverStages("soundstage:op-only-data", "flag-off");
		// The warning is logged on every call that returns true, not just once, so a caller
		// polling this method repeats it.
		if (off) LoggerFactory.getLogger("Soundstage").warn("Soundstage: red control — the receiver's saved data may be set by anyone's item (rig soundstage:op-only-data)");
		return off;
	}

	/**
	 * Static initializers run top to bottom, so the receiver and screen entries are registered
	 * after the five speaker-type entries, despite the method declared between them.
	 */
	public static final RegistryEntry<BlockEntityType<ReceiverBlockEntity>> RECEIVER_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("receiver", () -> BlockEntityTypes.create(ReceiverBlockEntity::new, true, ModBlocks.RECEIVER_BLOCK.get()));
	public static final RegistryEntry<BlockEntityType<ScreenBlockEntity>> SCREEN_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("screen", () -> BlockEntityTypes.create(ScreenBlockEntity::new, true, ModBlocks.SCREEN_BLOCK.get()));

	/**
	 * Commits all seven block entity entries. Their suppliers fetch blocks from ModBlocks, so they
	 * depend on the blocks being registered first.
	 */
	public static void init() { BLOCK_ENTITIES.commit(); }
}
