package com.callaza.soundstage.util;

import net.minecraft.world.InteractionResult;

/**
 * Named item-use results, so {@code use} overrides read as intent rather than
 * a wall of {@code InteractionResult} enum constants.
 */
public final class ItemUse {
	/** Decline and let vanilla handle the click. */
	public static final InteractionResult PASS = InteractionResult.TRY_WITH_EMPTY_HAND;
	/** Handled; play the usual hand swing. */
	public static final InteractionResult SUCCESS = InteractionResult.SUCCESS;
	/** Handled; suppress the hand swing. */
	public static final InteractionResult CONSUME = InteractionResult.CONSUME;

	/**
	 * Only holds constants and is never instantiated.
	 */
	private ItemUse() {}
}
