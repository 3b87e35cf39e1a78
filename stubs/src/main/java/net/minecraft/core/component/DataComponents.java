// Stand-in for Minecraft's DataComponents: the vanilla component types the code names.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().build();
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = DataComponentType.<BlockItemStateProperties>builder().build();

    private DataComponents() {
    }
}
