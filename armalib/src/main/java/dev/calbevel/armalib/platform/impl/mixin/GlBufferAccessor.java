package dev.calbevel.armalib.platform.impl.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Nothing but a marker-like placeholder.
 *
 * <p>Being {@link Pseudo}, the mixin only applies where {@code GlBuffer} exists at runtime.
 */
@Pseudo
@Mixin(targets = "com/mojang/renderpearl/backend/opengl/GlBuffer")
public interface GlBufferAccessor {}
