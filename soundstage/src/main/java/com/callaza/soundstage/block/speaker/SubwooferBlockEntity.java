/*
 * Speaker block entity bound to the registered subwoofer type, overriding only the default finish.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SubwooferBlockEntity extends SpeakerBlockEntity {
    public SubwooferBlockEntity(BlockPos pos, BlockState state) {
        // The SUBWOOFER_BLOCK_ENTITY holder is resolved on each construction, so its registration
        // must be complete before any subwoofer entity is created.
        super(ModBlockEntities.SUBWOOFER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Default finish with only the grille swapped, to Blocks.BLACK_WOOL.
     */
    @Override
    protected SpeakerFinish defaultFinish() {
        return SpeakerFinish.DEFAULT.withGrille(Blocks.BLACK_WOOL);
    }
}
