package com.callaza.soundstage.util;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1453;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7298;

/**
 * Spawning mobs near a speaker and counting the ones that dance.
 */
public final class Mobs {
	private Mobs() {
	}

	/**
	 * A pinned parrot has its AI turned off and stays at the given point.
	 */
	public static void spawnParrot(class_3218 level, double x, double y, double z, boolean pinned) {
		spawn(level, class_1299.field_6104, x, y, z, pinned);
	}

	public static void spawnAllay(class_3218 level, double x, double y, double z) {
		spawn(level, class_1299.field_38384, x, y, z, false);
	}

	private static <T extends class_1308> void spawn(class_3218 level, class_1299<T> type, double x, double y, double z, boolean pinned) {
		T mob = type.method_5883(level, class_3730.field_16462);
		// Failing loudly keeps callers from counting mobs that were never created.
		if (mob == null) {
			throw new IllegalStateException("could not make a " + type);
		}
		// Position is set with zero yaw and pitch before the mob is added, so it enters the level
		// already in place.
		mob.method_5808(x, y, z, 0.0F, 0.0F);
		// A pinned mob has its AI disabled so it stays where it was placed.
		if (pinned) {
			mob.method_5977(true);
		}
		mob.method_5971();
		level.method_8649(mob);
	}

	/** {@code [all parrots, dancing parrots]} within {@code radius} of {@code speaker}. */
	public static int[] parrots(class_1937 level, class_2338 speaker, double radius) {
		int all = 0;
		int dancing = 0;
		// The box is the speaker's block grown by radius on every side, so a radius of 3 searches
		// a 7x7x7 cube.
		for (class_1453 parrot : level.method_18467(class_1453.class,
				new class_238(speaker).method_1014(radius))) {
			all++;
			if (parrot.method_6582()) {
				dancing++;
			}
		}
		// Index 0 is the total and index 1 the dancing subset, so the second value never exceeds
		// the first.
		return new int[]{all, dancing};
	}

	/** {@code [all allays, dancing allays]} within {@code radius} of {@code speaker}. */
	public static int[] allays(class_1937 level, class_2338 speaker, double radius) {
		int all = 0;
		int dancing = 0;
		// Uses the same search box as parrots, so the two counts cover the same space.
		for (class_7298 allay : level.method_18467(class_7298.class,
				new class_238(speaker).method_1014(radius))) {
			all++;
			if (allay.method_44359()) {
				dancing++;
			}
		}
		return new int[]{all, dancing};
	}
}
