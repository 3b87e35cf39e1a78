// Stand-in for Minecraft's RecipeType.
package net.minecraft.world.item.crafting;

public record RecipeType<T extends Recipe<?>>(String name) {
    public static final RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>("crafting");
}
