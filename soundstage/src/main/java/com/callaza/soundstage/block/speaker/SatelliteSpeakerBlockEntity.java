/*
 * Binds the shared SpeakerBlockEntity behaviour to the satellite speaker's registered type, the
 * same type SatelliteSpeakerBlock uses to create it.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SatelliteSpeakerBlockEntity extends SpeakerBlockEntity {

    public SatelliteSpeakerBlockEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlockEntities.SATELLITE_SPEAKER_BLOCK_ENTITY.get(), pPos, pBlockState);
    }
}
