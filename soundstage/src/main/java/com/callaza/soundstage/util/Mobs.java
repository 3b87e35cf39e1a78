package com.callaza.soundstage.util;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Live mob work for whoever needs a creature that is not game content -- gametest targets, mainly.
 */
public final class Mobs {

    private Mobs() {}

    /**
     * Spawns a parrot; a {@code frozen} one gets its AI switched off so it holds its position.
     */
    public static void spawnParrot(ServerLevel level, double x, double y, double z, boolean frozen) {
        spawn(level, EntityTypes.PARROT, x, y, z, frozen);
    }

    /**
     * Spawns an allay with its AI left on.
     */
    public static void spawnAllay(ServerLevel level, double x, double y, double z) {
        spawn(level, EntityTypes.ALLAY, x, y, z, false);
    }

    /**
     * Throws IllegalStateException when the type cannot be created in this level, instead of
     * skipping the spawn quietly.
     */
    private static <T extends Mob> void spawn(ServerLevel level, EntityType<T> type,
                                              double x, double y, double z, boolean frozen) {
        var mob = type.create(level, EntitySpawnReason.COMMAND);
        if (mob == null) {
            throw new IllegalStateException("could not make a " + type);
        }
        // Yaw and pitch are always zero, so every spawned mob starts facing the same way.
        mob.snapTo(x, y, z, 0f, 0f);
        if (frozen) {
            mob.setNoAi(true);
        }
        // Keep the mob from despawning.
        mob.setPersistenceRequired();
        // Persistence is set before the mob is added to the level.
        level.addFreshEntity(mob);
    }

    /**
     * Parrots inside the box around {@code around}: {total, dancing}.
     */
    public static int[] parrots(Level level, BlockPos around, double radius) {
        int total = 0;
        int dancing = 0;
        for (var parrot : level.getEntitiesOfClass(Parrot.class, new AABB(around).inflate(radius))) {
            total++;
            if (parrot.isPartyParrot()) {
                dancing++;
            }
        }
        return new int[] {total, dancing};
    }

    /**
     * Allays inside the box around {@code around}: {total, dancing}.
     */
    public static int[] allays(Level level, BlockPos around, double radius) {
        int total = 0;
        int dancing = 0;
        // Uses the same box and result layout as parrots, with dancing taken from the allay's
        // isDancing flag.
        for (var allay : level.getEntitiesOfClass(Allay.class, new AABB(around).inflate(radius))) {
            total++;
            if (allay.isDancing()) {
                dancing++;
            }
        }
        return new int[] {total, dancing};
    }
}
