package dev.calbevel.armalib.platform.impl.mixin;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Nothing but a marker-like placeholder. See {@link GlBufferAccessor}.
 */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {}
