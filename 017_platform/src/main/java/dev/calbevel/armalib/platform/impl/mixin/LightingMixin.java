package dev.calbevel.armalib.platform.impl.mixin;

import net.minecraft.class_308;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Nothing but a marker-like placeholder. See {@link GlBufferAccessor}.
 */
@Mixin(class_308.class)
public abstract class LightingMixin {}
