/*
 * Targets the block entity type class but adds no members.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import net.minecraft.class_2591;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_2591.class)
public abstract class BlockEntityTypeOpOnlyMixin {
}
