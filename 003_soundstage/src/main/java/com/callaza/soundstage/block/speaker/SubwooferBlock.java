package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.class_1922;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

import org.jetbrains.annotations.NotNull;

/**
 * Speaker block whose block entity is the subwoofer type; the shape and entity creation are its
 * only overrides.
 */
public class SubwooferBlock extends AbstractSpeakerBlock {
    /**
     * Returned from method_53969 below; built around the single-argument properties constructor.
     */
    public static final MapCodec<SubwooferBlock> CODEC = method_54094(SubwooferBlock::new);

    @NotNull
    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    public SubwooferBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    /**
     * Returns the same class_259.method_1077() shape for every state, position and context.
     */
    @Override
    public @NotNull class_265 method_9530(@NotNull class_2680 state, @NotNull class_1922 level, @NotNull class_2338 pos, @NotNull class_3726 context) {
        return class_259.method_1077();
    }

    /**
     * Created through the registered SUBWOOFER_BLOCK_ENTITY type, which is also the type the
     * client binds SpeakerBlockEntityRenderer to.
     */
    @Override
    public class_2586 method_10123(@NotNull class_2338 pos, @NotNull class_2680 state) {
        return ModBlockEntities.SUBWOOFER_BLOCK_ENTITY.get().method_11032(pos, state);
    }
}
