package com.callaza.soundstage.util;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

/**
 * Models "a player right-clicks a block holding an item" without touching the
 * client or editing the player's held item.
 *
 * <p>A fresh stack of the item is fed to the block state's own item-use handling
 * with the main hand.
 */
public final class ItemUse {
	/**
	 * Short names for the interaction results, so callers can compare outcomes without the raw
	 * result constants.
	 */
	public static final class_1269 PASS = class_1269.field_52423;
	public static final class_1269 SUCCESS = class_1269.field_5812;
	public static final class_1269 CONSUME = class_1269.field_21466;

	private ItemUse() {
	}

	/** Right-click the block at {@code pos} holding a new stack of the given item. */
	public static void rightClickWithItem(class_3218 level, class_3222 player, class_2338 pos, class_1792 item, class_3965 hit) {
		// The use acts on this throwaway stack, so the player's held item is left as it was.
		class_1799 stack = new class_1799(item);
		// The handler's result is discarded, so callers must inspect the world afterwards to see
		// what happened.
		level.method_8320(pos).method_55780(stack, level, player, class_1268.field_5808, hit);
	}
}
