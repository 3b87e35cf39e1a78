/*
 * Defines the subwoofer as a speaker block built on AbstractSpeakerBlock, with a full-cube shape.
 * It creates its block entity from SUBWOOFER_BLOCK_ENTITY, the type the client setup renders with
 * SpeakerBlockEntityRenderer. Its codec is built from the properties constructor alone, so it
 * carries nothing beyond the block properties.
 */
package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class SubwooferBlock extends AbstractSpeakerBlock {
    /**
     * Returned from codec below; built around the single-argument properties constructor.
     */
    public static final MapCodec<SubwooferBlock> CODEC = simpleCodec(SubwooferBlock::new);

    @NotNull
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public SubwooferBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Returns the same Shapes.block() shape for every state, position and context.
     */
    @Override
    public @NotNull VoxelShape getShape(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return Shapes.block();
    }

    @Override
    public BlockEntity newBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Calls get() on the registered type each time an entity is made, so that registry entry
        // must already exist whenever a subwoofer is placed or loaded. The new entity is bound to
        // the given position and state.
        return ModBlockEntities.SUBWOOFER_BLOCK_ENTITY.get().create(pos, state);
    }
}
