/*
 * Gives each level its own fresh block entity queue and drains it whenever method_18471 begins.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.impl.fabric.FreshLoads;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The fresh queue of a level and its drain point. */
@Mixin(class_1937.class)
public abstract class LevelFreshLoadsMixin implements FreshLoads.Holder {
    @Unique
    private final Set<class_2586> armalib$freshLoads = new LinkedHashSet<>();

    @Override
    public Set<class_2586> armalib$freshLoads() {
        return armalib$freshLoads;
    }

    /**
     * The drain runs at the head, before the method's own work.
     */
    @Inject(method = "method_18471", at = @At("HEAD"))
    private void armalib$runFreshLoads(final CallbackInfo ci) {
        FreshLoads.run(armalib$freshLoads);
    }
}
