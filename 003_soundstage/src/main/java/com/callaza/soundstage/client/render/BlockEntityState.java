package com.callaza.soundstage.client.render;

import net.minecraft.class_11954;
import net.minecraft.class_2586;

/** Render state carrying the block entity and the partial tick. */
public class BlockEntityState<T extends class_2586> extends class_11954 {

    public T blockEntity;
    /**
     * Fraction of the way between the previous and the current tick.
     */
    public float partialTick;

}
