package dev.calbevel.armalib.platform.impl.mixin;

import com.mojang.blaze3d.platform.Lighting;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Nothing but a marker-like placeholder. See {@link GlBufferAccessor}.
 */
@Mixin(Lighting.class)
public abstract class LightingMixin {}
