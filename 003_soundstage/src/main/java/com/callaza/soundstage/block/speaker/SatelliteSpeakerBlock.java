package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.class_1922;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

import org.jetbrains.annotations.NotNull;

/**
 * Small speaker block; getValidModes limits it to surround left and surround right.
 */
public class SatelliteSpeakerBlock extends AbstractSpeakerBlock {
    public static final MapCodec<SatelliteSpeakerBlock> CODEC = method_54094(SatelliteSpeakerBlock::new);

    protected @NotNull MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    public SatelliteSpeakerBlock(class_4970.class_2251 pProperties) {
        super(pProperties);
    }

    /**
     * An 8-unit cube centred in the block, spanning 4 to 12 on every axis.
     */
    protected static final class_265 SHAPE = class_2248.method_9541(4.0D, 4.0D, 4.0D, 12.0D, 12.0D, 12.0D);

    public @NotNull class_265 method_9530(@NotNull class_2680 state, @NotNull class_1922 worldIn, @NotNull class_2338 pos, @NotNull class_3726 context) {
        return SHAPE;
    }

    public class_2586 method_10123(@NotNull class_2338 pPos, @NotNull class_2680 pState) {
        // Built from the satellite entity type, not the base speaker type.
        return ModBlockEntities.SATELLITE_SPEAKER_BLOCK_ENTITY.get().method_11032(pPos, pState);
    }
}
