package com.callaza.soundstage.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Helpers for testing crafting recipes against the live {@code RecipeManager}.
 */
public final class RecipeRig {

	private RecipeRig() {}

	/**
	 * An empty produced stack means the live lookup found no recipe for the grid.
	 */
	public record Entry(String id, ItemStack produced, ItemStack expected) {}

	/** Namespaced recipes, less those whose id contains {@code exclude} (when it is not null). */
	public static int countNamespaced(ServerLevel level, String namespace, String exclude) {
		// The namespace must match exactly, as in craftOwnIngredients; exclude is a substring test
		// anywhere in the id.
		return (int) level.getServer().getRecipeManager().getRecipes().stream()
				.filter(holder -> holder.id().identifier().getNamespace().equals(namespace))
				.filter(holder -> exclude == null || !idString(holder).contains(exclude))
				.count();
	}

	private static String idString(RecipeHolder<?> holder) {
		return holder.id().identifier().toString();
	}

	/**
	 * Every shaped/shapeless crafting recipe in {@code namespace}, filled with the first item of each of
	 * its own ingredients. The expected result is the recipe assembled from that grid; the produced
	 * result is what a live recipe lookup gives for the same grid (with its first non-empty item
	 * removed, when {@code dropIngredient}).
	 */
	public static List<Entry> craftOwnIngredients(ServerLevel level, String namespace, boolean dropIngredient) {
		var out = new ArrayList<Entry>();
		for (var holder : level.getServer().getRecipeManager().getRecipes()) {
			var id = holder.id().identifier();
			if (!id.getNamespace().equals(namespace)) continue;
			if (!(holder.value() instanceof CraftingRecipe recipe)) continue;

			List<Optional<Ingredient>> ingredients;
			int w, h;
			if (recipe instanceof ShapedRecipe shaped) {
				ingredients = shaped.getIngredients();
				w = shaped.getWidth();
				h = shaped.getHeight();
			} else if (recipe instanceof ShapelessRecipe) {
				// Shapeless recipes are laid out as one row with one slot per ingredient. For
				// example, three ingredients give a 3x1 grid.
				ingredients = recipe.placementInfo().ingredients().stream().map(Optional::of).toList();
				w = ingredients.size();
				h = 1;
			} else {
				continue;
			}

			var own = new ArrayList<ItemStack>();
			for (var ingredient : ingredients) {
				// Absent slots and ingredients with no items become empty stacks, so the list
				// keeps one entry per grid slot.
				own.add(ingredient
						.flatMap(item -> item.items().findFirst())
						.map(daughter -> new ItemStack(daughter.value()))
						.orElse(ItemStack.EMPTY));
			}
			// Skips recipes whose list does not fill w by h exactly, and grids that would be
			// entirely empty.
			if (own.isEmpty() || own.size() != w * h || own.stream().allMatch(ItemStack::isEmpty)) continue;

			var unfed = CraftingInput.of(w, h, own);
			// Expected is assembled straight from this recipe without a lookup, so it serves as
			// the reference result.
			var expected = assemble(recipe, unfed, level);

			var fed = dropOne(own, dropIngredient);
			// The live lookup can return a different recipe that also matches the grid, and
			// produced then reflects that recipe.
			var produced = level.getServer().getRecipeManager()
					.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(w, h, fed), level)
					.map(result -> assemble(result.value(), CraftingInput.of(w, h, fed), level))
					.orElse(ItemStack.EMPTY);

			out.add(new Entry(id.toString(), produced, expected));
		}
		return out;
	}

	/** What a 1x1 crafting grid holding only {@code ingredient} crafts into, or empty. */
	public static ItemStack craftAlone(ServerLevel level, ItemStack ingredient) {
		// A single-slot grid, where the lookup decides which recipe wins if several match.
		var input = CraftingInput.of(1, 1, List.of(ingredient));
		return level.getServer().getRecipeManager()
				.getRecipeFor(RecipeType.CRAFTING, input, level)
				.map(result -> assemble(result.value(), input, level))
				.orElse(ItemStack.EMPTY);
	}

	private static ItemStack assemble(CraftingRecipe recipe, CraftingInput input, ServerLevel level) {
		return recipe.assemble(input);
	}

	/** A copy of {@code own}, with its first non-empty stack blanked when {@code dropOne}. */
	private static List<ItemStack> dropOne(List<ItemStack> own, boolean dropOne) {
		// Copies the list so own stays intact for the expected grid, although the stacks
		// themselves are shared.
		var fed = new ArrayList<>(own);
		if (dropOne) {
			for (int i = 0; i < fed.size(); i++) {
				if (!fed.get(i).isEmpty()) {
					fed.set(i, ItemStack.EMPTY);
					break;
				}
			}
		}
		return fed;
	}
}
