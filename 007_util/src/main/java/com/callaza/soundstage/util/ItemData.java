/*
 * Stores speaker values on an item stack, each under its own key inside one shared "soundstage"
 * sub-tag, and converts them with a codec in both directions. A read returns null when the
 * sub-tag, the key or the decoding is missing. A write does nothing when encoding fails. The class
 * also applies properties from a "BlockStateTag" sub-tag to a given base state, writes boolean
 * properties into that tag, and reads or replaces the stack's whole tag.
 */
package com.callaza.soundstage.util;

import com.mojang.serialization.Codec;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_2746;
import net.minecraft.class_2769;
import net.minecraft.class_4208;

public final class ItemData {
	/**
	 * Both read and write use this sub-tag name, so changing it leaves values already stored under
	 * the old name unreadable.
	 */
	private static final String ROOT = "soundstage";

	private ItemData() {}

	public static SpeakerFinish finish(class_1799 stack) {
		return read(stack, "finish", SpeakerFinish.CODEC);
	}

	public static void setFinish(class_1799 stack, SpeakerFinish finish) {
		write(stack, "finish", SpeakerFinish.CODEC, finish);
	}

	public static SpeakerSettings settings(class_1799 stack) {
		return read(stack, "settings", SpeakerSettings.CODEC);
	}

	public static void setSettings(class_1799 stack, SpeakerSettings settings) {
		write(stack, "settings", SpeakerSettings.CODEC, settings);
	}

	public static class_4208 remoteLink(class_1799 stack) {
		return read(stack, "remote", class_4208.field_25066);
	}

	public static void setRemoteLink(class_1799 stack, class_4208 link) {
		write(stack, "remote", class_4208.field_25066, link);
	}

	/**
	 * Only properties declared by base are looked up, so tag entries with other names are ignored.
	 * A value that fails to parse keeps base's value. For example, a stored "true" for a boolean
	 * property declared by base replaces it, while "maybe" leaves it as it was.
	 */
	public static class_2680 blockState(class_1799 stack, class_2680 base) {
		class_2487 tag = stack.method_7941("BlockStateTag");

		if (tag == null)
			return base;

		class_2680 state = base;
		for (class_2769<?> property : base.method_28501()) {
			if (tag.method_10545(property.method_11899()))
				state = withValue(state, property, tag.method_10558(property.method_11899()));
		}

		return state;
	}

	/**
	 * T ties the parsed value to the property's own type, so method_11657 accepts it without a
	 * cast.
	 */
	private static <T extends Comparable<T>> class_2680 withValue(class_2680 state, class_2769<T> property, String value) {
		return property.method_11900(value).map(parsed -> state.method_11657(property, parsed)).orElse(state);
	}

	/**
	 * Stores the boolean as the string "true" or "false", which is the string form blockState
	 * later parses back.
	 */
	public static void setBlockState(class_1799 stack, class_2746 property, boolean value) {
		stack.method_7911("BlockStateTag").method_10582(property.method_11899(), String.valueOf(value));
	}

	/**
	 * Returns null when the stack has no tag at all.
	 */
	public static class_2487 customData(class_1799 stack) {
		class_2487 tag = stack.method_7969();
		return tag == null ? null : tag.method_10553();
	}

	public static void setCustomData(class_1799 stack, class_2487 tag) {
		stack.method_7980(tag);
	}

	/**
	 * Callers must handle null, which covers three cases: no root sub-tag, no entry for key, or a
	 * decode error.
	 */
	private static <T> T read(class_1799 stack, String key, Codec<T> codec) {
		class_2487 root = stack.method_7941(ROOT);
		return root == null || !root.method_10545(key) ? null : codec.parse(class_2509.field_11560, root.method_10580(key)).result().orElse(null);
	}

	private static <T> void write(class_1799 stack, String key, Codec<T> codec, T value) {
		// The root sub-tag is created only inside ifPresent, so a failed encode adds no empty
		// sub-tag to the stack.
		codec.encodeStart(class_2509.field_11560, value).result().ifPresent(tag -> stack.method_7911(ROOT).method_10566(key, tag));
	}
}
