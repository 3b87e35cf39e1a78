/*
 * A speaker block with a fixed, narrower-than-full-cube outline. Its codec is built from the
 * properties constructor, and its block entity comes from the registered speaker block entity
 * type.
 */
package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.world.level.block.BaseEntityBlock;

import org.jetbrains.annotations.NotNull;

public class SpeakerBlock extends AbstractSpeakerBlock {

    /**
     * In pixel units out of 16, this spans 2..14 on x and z and the full 0..16 height. That is a
     * centred 12x12 column, the same for every state.
     */
    protected static final net.minecraft.world.phys.shapes.VoxelShape SHAPE = net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14);
    public static final MapCodec<SpeakerBlock> CODEC = simpleCodec(SpeakerBlock::new);

    @Override
    protected @NotNull MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public SpeakerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull net.minecraft.world.phys.shapes.VoxelShape getShape(@NotNull net.minecraft.world.level.block.state.BlockState state, @NotNull net.minecraft.world.level.BlockGetter level, @NotNull net.minecraft.core.BlockPos pos, @NotNull net.minecraft.world.phys.shapes.CollisionContext context) {
        return SHAPE;
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(@NotNull net.minecraft.core.BlockPos pos, @NotNull net.minecraft.world.level.block.state.BlockState state) {
        // Created through the registered type rather than with `new`, so the entity's type matches
        // the registry entry.
        return ModBlockEntities.SPEAKER_BLOCK_ENTITY.get().create(pos, state);
    }
}
