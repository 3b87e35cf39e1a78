/*
 * Dispatches a block use to one of two handlers. When the hand holds a non-empty stack, the item
 * handler runs first. The handler without an item runs only if the item handler returned PASS and
 * the hand is field_5808. Any other hand returns PASS.
 */
package com.callaza.soundstage.util;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3965;

public final class ItemUse {
	public static final class_1269 PASS = class_1269.field_5811;
	public static final class_1269 SUCCESS = class_1269.field_5812;
	public static final class_1269 CONSUME = class_1269.field_21466;

	public interface WithItem {
		class_1269 use(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit);
	}

	public interface WithoutItem {
		class_1269 use(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit);
	}

	public static class_1269 use(WithItem withItem, WithoutItem withoutItem, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		class_1799 stack = player.method_5998(hand);

		if (!stack.method_7960()) {
			class_1269 result = withItem.use(stack, state, level, pos, player, hand, hit);
			// Any result other than PASS, including CONSUME, ends handling here, so both handlers
			// never act on the same use.
			if (result != PASS)
				return result;
		}

		return hand == class_1268.field_5808 ? withoutItem.use(state, level, pos, player, hit) : class_1269.field_5811;
	}

	private ItemUse() {}
}
