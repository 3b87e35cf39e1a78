/*
 * Defines the satellite speaker block, a half-size cube in the middle of its space that creates a
 * satellite speaker block entity when placed. The codec and the constructor both take only block
 * properties.
 */
package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class SatelliteSpeakerBlock extends AbstractSpeakerBlock {
    /**
     * Built from the properties-only constructor, so the block carries no settings beyond its
     * properties.
     */
    public static final MapCodec<SatelliteSpeakerBlock> CODEC = simpleCodec(SatelliteSpeakerBlock::new);

    protected @NotNull MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public SatelliteSpeakerBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
    }

    /**
     * Block.box counts in sixteenths of a block, so this is an 8-unit cube centred in the cell.
     */
    protected static final VoxelShape SHAPE = Block.box(4.0D, 4.0D, 4.0D, 12.0D, 12.0D, 12.0D);

    public @NotNull VoxelShape getShape(@NotNull BlockState state, @NotNull BlockGetter worldIn, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    public BlockEntity newBlockEntity(@NotNull BlockPos pPos, @NotNull BlockState pState) {
        return ModBlockEntities.SATELLITE_SPEAKER_BLOCK_ENTITY.get().create(pPos, pState);
    }
}
