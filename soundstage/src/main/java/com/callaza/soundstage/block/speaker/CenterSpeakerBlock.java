/*
 * Defines a center speaker block that keeps the shared AbstractSpeakerBlock behaviour and supplies
 * three things of its own: a codec, one fixed outline shape, and a block entity built from the
 * type registered in ModBlockEntities.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Center channel speaker, limited to ChannelMode.CENTER by getValidModes.
 */
public class CenterSpeakerBlock extends AbstractSpeakerBlock {
    /**
     * simpleCodec builds the codec from the Properties-only constructor, so decoding rebuilds the
     * block through that constructor.
     */
    public static final MapCodec<CenterSpeakerBlock> CODEC = simpleCodec(CenterSpeakerBlock::new);

    public CenterSpeakerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Box inset 2 pixels on each side and 6 pixels tall, so it is square and needs no per-rotation
     * shape.
     */
    protected static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 6, 14);

    @Override
    public @NotNull VoxelShape getShape(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        // The state, level and position are ignored, so every facing and property value shares
        // this one outline.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        // get() resolves the registered type when this is called, so registration must be complete
        // before any speaker entity is created.
        return ModBlockEntities.CENTER_SPEAKER_BLOCK_ENTITY.get().create(pos, state);
    }
}
