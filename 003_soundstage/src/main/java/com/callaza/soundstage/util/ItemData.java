package com.callaza.soundstage.util;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.registry.ModComponents;

import net.minecraft.class_11580;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2591;
import net.minecraft.class_2746;
import net.minecraft.class_9275;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Pure server-side ItemStack component content and data containers.
 */
public final class ItemData {
	private ItemData() {
	}

	/** Reads the finish from the placement item. */
	public static SpeakerFinish finish(class_1799 stack) {
		// Returns null when the stack has no finish component, so callers must handle a missing
		// finish.
		return stack.method_58694(ModComponents.SPEAKER_FINISH.get());
	}

	/** Stamps a finish on a speaker item. */
	public static void setFinish(class_1799 stack, SpeakerFinish finish) {
		stack.method_57379(ModComponents.SPEAKER_FINISH.get(), finish);
	}

	/** Reads the speaker configuration baked into the placement item (the {@code SpeakerSettings} component). */
	public static SpeakerSettings settings(class_1799 stack) {
		// Returns null when the stack carries no speaker settings component.
		return stack.method_58694(ModComponents.SPEAKER_SETTINGS.get());
	}

	/** Stamps a speaker configuration onto a placement item. */
	public static void setSettings(class_1799 stack, SpeakerSettings settings) {
		stack.method_57379(ModComponents.SPEAKER_SETTINGS.get(), settings);
	}

	/**
	 * Sets a boolean block-state property in the item's block-state component,
	 * starting from the default component if the item has none.
	 */
	public static void setBlockState(class_1799 stack, class_2746 property, boolean value) {
		// Reads the current component or the default, changes one property and writes the whole
		// component back, so other properties already on the item are kept.
		stack.method_57379(class_9334.field_49623,
				stack.method_58695(class_9334.field_49623, class_9275.field_49284)
						.method_57420(property, value));
	}

	/** A copy of the item's custom data tag, or {@code null} if it has none. */
	public static class_2487 customData(class_1799 stack) {
		class_9279 data = stack.method_58694(class_9334.field_49628);
		// Null here means no custom data at all, which callers can tell apart from an empty tag.
		return data == null ? null : data.method_57461();
	}

	/** Stamps a custom data tag on the item. */
	public static void setCustomData(class_1799 stack, class_2487 nbt) {
		// Replaces any custom data already on the item rather than merging into it.
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
	}

	/** Stamps block-entity data for {@code type} on a placement item and returns the same stack. */
	public static class_1799 withBlockEntityData(class_1799 stack, class_2591<?> type, class_2487 nbt) {
		stack.method_57379(class_9334.field_49611, class_11580.method_72535(type, nbt));
		// Returning the same stack lets callers chain this onto a freshly created item.
		return stack;
	}
}
