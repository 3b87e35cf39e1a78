package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.class_2237;

import org.jetbrains.annotations.NotNull;

/**
 * A speaker block with one fixed outline. Its block entity comes from the registered speaker type.
 */
public class SpeakerBlock extends AbstractSpeakerBlock {

    protected static final net.minecraft.class_265 SHAPE = net.minecraft.class_2248.method_9541(2, 0, 2, 14, 16, 14);
    public static final MapCodec<SpeakerBlock> CODEC = method_54094(SpeakerBlock::new);

    @Override
    protected @NotNull MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    public SpeakerBlock(net.minecraft.class_4970.class_2251 properties) {
        super(properties);
    }

    /**
     * The same shape for every state, position and context: 2..14 on the first and third axes,
     * 0..16 on the middle one.
     */
    @Override
    public @NotNull net.minecraft.class_265 method_9530(@NotNull net.minecraft.class_2680 state, @NotNull net.minecraft.class_1922 level, @NotNull net.minecraft.class_2338 pos, @NotNull net.minecraft.class_3726 context) {
        return SHAPE;
    }

    @Override
    public net.minecraft.class_2586 method_10123(@NotNull net.minecraft.class_2338 pos, @NotNull net.minecraft.class_2680 state) {
        return ModBlockEntities.SPEAKER_BLOCK_ENTITY.get().method_11032(pos, state);
    }
}
