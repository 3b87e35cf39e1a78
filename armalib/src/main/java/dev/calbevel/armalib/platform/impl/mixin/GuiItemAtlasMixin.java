package dev.calbevel.armalib.platform.impl.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Nothing but a marker-like placeholder. See {@link GlBufferAccessor}.
 */
@Pseudo
@Mixin(targets = "net/minecraft/client/gui/render/GuiItemAtlas")
public abstract class GuiItemAtlasMixin {}
