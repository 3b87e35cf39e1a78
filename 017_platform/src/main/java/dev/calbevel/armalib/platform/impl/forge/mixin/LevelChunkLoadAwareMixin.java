package dev.calbevel.armalib.platform.impl.forge.mixin;

import dev.calbevel.armalib.platform.block.LoadAware;
import dev.calbevel.armalib.platform.impl.forge.ForgeLoads;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the inline {@code onLoad()} call in {@code LevelChunk.addAndRegisterBlockEntity}: {@link LoadAware} block
 * entities are queued on the level as fresh block entities instead, unless
 * {@link ForgeLoads#immediateForRedControl} is set.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkLoadAwareMixin {

    /**
     * Shadows the chunk's Level field. The redirected load path queues block entities on it.
     */
    @Shadow @Final Level f_62776_;

    /**
     * remap is off because onLoad is a Forge method, not a vanilla one.
     */
    @Redirect(method = "addAndRegisterBlockEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/BlockEntity;onLoad()V", remap = false))
    private void armalib$queueLoadAware(BlockEntity blockEntity) {
        // LoadAware block entities are queued with addFreshBlockEntities, so their onLoad runs
        // later from the level's queue rather than inline. When the flag is set, and for all other
        // block entities, onLoad runs immediately as before.
        if (blockEntity instanceof LoadAware && !ForgeLoads.immediateForRedControl) {
            f_62776_.addFreshBlockEntities(List.of(blockEntity));
        } else {
            blockEntity.onLoad();
        }
    }
}
