package com.callaza.soundstage.block;

import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that count as music sources: the vanilla jukebox, plus any block tagged
 * {@code #soundstage:music_source}.
 */
public final class MusicSource {
	private MusicSource() {}
	
	public static final TagKey<Block> MUSIC_SOURCES = TagKey.create(
		Registries.BLOCK,
		Identifier.fromNamespaceAndPath("soundstage", "music_source")
	);
	
	public static boolean isMusicSource(BlockState state) {
		// The jukebox is checked directly, so it counts even if the tag does not list it.
		return state.is(Blocks.JUKEBOX) || state.is(MUSIC_SOURCES);
	}
	
	/**
	 * A dancer reaches as far as the music does — a speaker's range if that is further than vanilla's.
	 *
	 * <p>Reads the block entity only when it is already loaded, so no chunk is loaded for the lookup.
	 */
	public static double danceRadius(Level level, BlockPos pos, double vanillaRadius) {
		// A block entity that is not loaded, or is not a speaker, leaves the vanilla radius
		// unchanged.
		if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof SpeakerBlockEntity speaker) {
			// A speaker only widens the reach. One with a smaller range keeps the vanilla radius.
			return Math.max(vanillaRadius, speaker.getRange());
		}
		return vanillaRadius;
	}
}
