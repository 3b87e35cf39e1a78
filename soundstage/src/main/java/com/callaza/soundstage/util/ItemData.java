/*
 * Wraps item component access on ItemStack for the three Soundstage components from ModComponents
 * and for the vanilla block-state and custom-data components. Getters return null when the stack
 * lacks the component. The block-state pair lets a boolean property be recorded on an item and
 * later layered onto a block state.
 */
package com.callaza.soundstage.util;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.registry.ModComponents;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Named typed accessors over the item data components Soundstage uses.
 */
public final class ItemData {
	private ItemData() {}

	/**
	 * Null when the stack has no finish, so callers must handle a missing value.
	 */
	public static SpeakerFinish finish(ItemStack stack) {
		return stack.get(ModComponents.SPEAKER_FINISH.get());
	}

	public static void setFinish(ItemStack stack, SpeakerFinish finish) {
		stack.set(ModComponents.SPEAKER_FINISH.get(), finish);
	}

	public static SpeakerSettings settings(ItemStack stack) {
		return stack.get(ModComponents.SPEAKER_SETTINGS.get());
	}

	public static void setSettings(ItemStack stack, SpeakerSettings settings) {
		stack.set(ModComponents.SPEAKER_SETTINGS.get(), settings);
	}

	public static GlobalPos remoteLink(ItemStack stack) {
		return stack.get(ModComponents.REMOTE_LINK.get());
	}

	public static void setRemoteLink(ItemStack stack, GlobalPos link) {
		stack.set(ModComponents.REMOTE_LINK.get(), link);
	}

	/** The given base state, overlaid with the block-state properties stored on the item. */
	public static BlockState blockState(ItemStack stack, BlockState base) {
		// When no properties are stored, the base state is returned unchanged.
		BlockItemStateProperties overrides = stack.get(DataComponents.BLOCK_STATE);
		return overrides == null ? base : overrides.apply(base);
	}

	/** Records a single block-state property on the item. */
	public static void setBlockState(ItemStack stack, BooleanProperty property, boolean value) {
		// Starting from EMPTY lets the first call work on a stack that has no block-state
		// component yet.
		BlockItemStateProperties props =
				stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
		// with returns a new value, so it must be set back on the stack; recording the same
		// property again replaces its earlier value, e.g. true then false leaves false.
		stack.set(DataComponents.BLOCK_STATE, props.with(property, value));
	}

	/** The item's custom data as a mutable copy, or null when it carries none. */
	public static CompoundTag customData(ItemStack stack) {
		// Null and an empty tag differ: null means the component is absent.
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data == null ? null : data.copyTag();
	}

	/**
	 * Pair with customData: edit the returned copy, then store it back here, since changes to the
	 * copy alone never reach the stack.
	 */
	public static void setCustomData(ItemStack stack, CompoundTag tag) {
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}
}
