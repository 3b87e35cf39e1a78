package dev.calbevel.armalib.platform.impl.mixin;

import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Nothing but a marker-like placeholder. See {@link GlBufferAccessor}.
 */
@Mixin(class_1921.class)
public interface RenderTypeAccessor {}
