/*
 * Lets a Parrot's aiStep treat blocks matched by MusicSource.isMusicSource as a music source, in
 * addition to the block type the original check names, and scales its distance test through
 * MusicSource.danceRadius. Each hook calls the wrapped operation, so the original result is kept
 * and only added to.
 */
package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.callaza.soundstage.block.MusicSource;

import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Parrot.class)
public abstract class ParrotMixin {

    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;closerToCenterThan(Lnet/minecraft/core/Position;D)Z")
    )
    private boolean soundstage$danceRange(BlockPos source, Position position, double radius, Operation<Boolean> original) {
        Parrot self = (Parrot) (Object) this;
        // Only the radius argument changes; the position pair reaches the original call untouched.
        return original.call(source, position, MusicSource.danceRadius(self.level(), source, radius));
    }

    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/world/level/block/Block;)Z")
    )
    private boolean soundstage$danceSource(BlockState state, Block block, Operation<Boolean> original) {
        // The original check runs first; MusicSource.isMusicSource is consulted only when it
        // returns false.
        return original.call(state, block) || MusicSource.isMusicSource(state);
    }
}
