package com.callaza.soundstage.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1867;
import net.minecraft.class_1869;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_8786;
import net.minecraft.class_9694;

/**
 * A server-side crafting-recipe rig.
 *
 * <p>{@link #craftOwnIngredients} crafts a mod's own shaped and shapeless recipes
 * with items taken from their own ingredients.
 *
 * <p>{@link #craftAlone} crafts a single stack on its own.
 */
public final class RecipeRig {

	private RecipeRig() {
	}

	/** {@code (recipe id, actual crafted result, expected result)} for one own recipe. */
	public record Entry(String id, class_1799 produced, class_1799 expected) {
	}

	/**
	 * Total recipes under {@code namespace}, optionally excluding ids containing a
	 * substring.
	 */
	public static int countNamespaced(class_3218 level, String namespace, String excluding) {
		// Matches only ids whose namespace equals the argument exactly, like the method below.
		return (int) level.method_8503().method_3772().method_8126().stream()
				.filter(r -> r.comp_1932().method_29177().method_12836().equals(namespace))
				.filter(r -> excluding == null || !idString(r).contains(excluding))
				.count();
	}

	private static String idString(class_8786<?> r) {
		return r.comp_1932().method_29177().toString();
	}

	/**
	 * Crafts each shaped/shapeless crafting recipe under {@code namespace} with the
	 * first matching item of each ingredient. Reports what the recipe manager
	 * produces for the grid and what the recipe itself assembles from the full grid.
	 *
	 * @param consume {@code false} crafts with the same stacks;
	 *                {@code true} empties the first non-empty slot first.
	 */
	public static List<Entry> craftOwnIngredients(class_3218 level, String namespace, boolean consume) {
		List<Entry> entries = new ArrayList<>();
		for (class_8786<?> entry : level.method_8503().method_3772().method_8126()) {
			class_2960 id = entry.comp_1932().method_29177();
			// Only crafting recipes whose namespace equals the argument exactly are crafted.
			if (!id.method_12836().equals(namespace) || !(entry.comp_1933() instanceof class_3955 recipe)) {
				continue;
			}
			int width;
			int height;
			List<Optional<class_1856>> slots;
			if (recipe instanceof class_1869 shaped) {
				slots = shaped.method_61693();
				width = shaped.method_8150();
				height = shaped.method_8158();
			} else if (recipe instanceof class_1867) {
				// Shapeless ingredients are laid out in one row, so three ingredients make a 3x1
				// grid.
				slots = recipe.method_61671().method_64675().stream()
						.<Optional<class_1856>>map(Optional::of).toList();
				width = slots.size();
				height = 1;
			} else {
				continue;
			}
			List<class_1799> stacks = new ArrayList<>();
			for (Optional<class_1856> slot : slots) {
				// Each slot gets the first item its ingredient accepts; an absent slot or an
				// ingredient with no items becomes an empty stack.
				stacks.add(slot.flatMap(ing -> ing.method_8105().findFirst())
						.map(holder -> new class_1799(holder.comp_349()))
						.orElse(class_1799.field_8037));
			}
			// Skip grids that are empty, all-empty, or don't fill the recipe's dimensions.
			if (stacks.isEmpty() || stacks.size() != width * height
					|| stacks.stream().allMatch(class_1799::method_7960)) {
				continue;
			}
			// Expected always comes from this recipe on the full grid, before any slot is dropped.
			class_1799 expected = assemble(recipe, class_9694.method_59986(width, height, stacks), level);
			// With consume set, the lookup sees the grid minus its first non-empty slot, so
			// produced may be empty or from another recipe.
			class_9694 input = class_9694.method_59986(width, height, dropOne(stacks, consume));
			// The manager may match a different recipe than this one, so produced and expected can
			// differ even without consume.
			class_1799 produced = level.method_8503().method_3772()
					.method_8132(class_3956.field_17545, input, level)
					.map(holder -> assemble(holder.comp_1933(), input, level))
					.orElse(class_1799.field_8037);
			entries.add(new Entry(id.toString(), produced, expected));
		}
		return entries;
	}

	/**
	 * Crafts a single stack alone in a 1x1 grid. Empty result means no crafting
	 * recipe matched.
	 */
	public static class_1799 craftAlone(class_3218 level, class_1799 stack) {
		// The stack is the only input, so only recipes that can match a single-slot grid produce a
		// result.
		class_9694 input = class_9694.method_59986(1, 1, List.of(stack));
		return level.method_8503().method_3772()
				.method_8132(class_3956.field_17545, input, level)
				.map(holder -> assemble(holder.comp_1933(), input, level))
				.orElse(class_1799.field_8037);
	}

	private static class_1799 assemble(class_3955 recipe, class_9694 input, class_3218 level) {
		return recipe.method_8116(input, level.method_30349());
	}

	private static List<class_1799> dropOne(List<class_1799> stacks, boolean consume) {
		// Works on a copy so the full grid used for the expected result is left as it was.
		List<class_1799> result = new ArrayList<>(stacks);
		if (consume) {
			for (int i = 0; i < result.size(); i++) {
				if (!result.get(i).method_7960()) {
					result.set(i, class_1799.field_8037);
					break;
				}
			}
		}
		return result;
	}
}
