package com.callaza.soundstage.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Render state carrying the block entity and the partial tick. */
public class BlockEntityState<T extends BlockEntity> extends BlockEntityRenderState {

    public T blockEntity;
    /**
     * Fraction of the way between the previous and the current tick.
     */
    public float partialTick;

}
