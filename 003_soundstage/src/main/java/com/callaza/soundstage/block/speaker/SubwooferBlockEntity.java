package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class SubwooferBlockEntity extends SpeakerBlockEntity {
    public SubwooferBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.SUBWOOFER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Default finish with only the grille swapped, to class_2246.field_10146.
     */
    @Override
    protected SpeakerFinish defaultFinish() {
        return SpeakerFinish.DEFAULT.withGrille(class_2246.field_10146);
    }
}
