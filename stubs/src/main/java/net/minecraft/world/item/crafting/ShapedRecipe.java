// Stand-in for Minecraft's ShapedRecipe: a pattern of ingredients, matched where it stands in the grid.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Optional<Ingredient>> ingredients, ItemStack result) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Only the exact, unmirrored pattern filling the whole grid matches here; the game also
        // tries the mirror image and matches the pattern anywhere, because its crafting input is
        // cropped.
        if (input.width() != width || input.height() != height) return false;
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack stack = input.items().get(i);
            Optional<Ingredient> slot = ingredients.get(i);
            if (slot.isPresent() ? !slot.get().test(stack) : !stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public PlacementInfo placementInfo() {
        return new PlacementInfo(ingredients.stream().flatMap(Optional::stream).filter(Objects::nonNull).toList());
    }
}
