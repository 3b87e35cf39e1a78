/*
 * Binds the shared SpeakerBlockEntity behaviour to the centre speaker's registered block entity
 * type, adding no state or logic of its own.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CenterSpeakerBlockEntity extends SpeakerBlockEntity {

    public CenterSpeakerBlockEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlockEntities.CENTER_SPEAKER_BLOCK_ENTITY.get(), pPos, pBlockState);
    }
}
