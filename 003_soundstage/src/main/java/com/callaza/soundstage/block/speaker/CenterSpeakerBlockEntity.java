package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Center-channel speaker entity; only its registered type differs from SpeakerBlockEntity.
 */
public class CenterSpeakerBlockEntity extends SpeakerBlockEntity {

    public CenterSpeakerBlockEntity(class_2338 pPos, class_2680 pBlockState) {
        super(ModBlockEntities.CENTER_SPEAKER_BLOCK_ENTITY.get(), pPos, pBlockState);
    }
}
