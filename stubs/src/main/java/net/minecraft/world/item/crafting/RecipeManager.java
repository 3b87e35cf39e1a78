// Stand-in for Minecraft's RecipeManager: crafting recipes read from data/<ns>/recipe/*.json on the class path.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final ResourceKey<Registry<Recipe<?>>> RECIPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe"));
    private List<RecipeHolder<?>> recipes;

    public Collection<RecipeHolder<?>> getRecipes() {
        if (recipes == null) recipes = load();
        return recipes;
    }

    @SuppressWarnings("unchecked")
    public Optional<RecipeHolder<CraftingRecipe>> getRecipeFor(RecipeType<CraftingRecipe> type, CraftingInput input, Level level) {
        return getRecipes().stream()
                .filter(h -> h.value() instanceof CraftingRecipe recipe && recipe.matches(input, level))
                .map(h -> (RecipeHolder<CraftingRecipe>) h).findFirst();
    }

    /** Every recipe file in a data/&lt;ns&gt;/recipe folder beside a mods.toml or in the host's own resources. */
    private static List<RecipeHolder<?>> load() {
        List<RecipeHolder<?>> out = new ArrayList<>();
        try {
            for (URL data : java.util.Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                // Only data folders on disk are read and data inside jar files is skipped, unlike
                // the game, which loads recipes from every data pack.
                if (!data.getProtocol().equals("file")) continue;
                Path root = Path.of(data.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(p -> p.getParent().getFileName().toString().equals("recipe")
                            && p.toString().endsWith(".json")).toList()) {
                        String namespace = root.relativize(file).getName(0).toString();
                        String name = file.getFileName().toString().replace(".json", "");
                        try (InputStream in = Files.newInputStream(file)) {
                            Recipe<?> recipe = parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                            if (recipe != null) out.add(new RecipeHolder<>(ResourceKey.create(RECIPE, Identifier.fromNamespaceAndPath(namespace, name)), recipe));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static Recipe<?> parse(JsonObject json) {
        JsonObject resultJson = json.getAsJsonObject("result");
        ItemStack result = new ItemStack(item(resultJson.get("id").getAsString()),
                resultJson.has("count") ? resultJson.get("count").getAsInt() : 1);
        return switch (json.get("type").getAsString()) {
            case "minecraft:crafting_shaped" -> {
                List<String> pattern = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
                Map<String, JsonElement> key = json.getAsJsonObject("key").asMap();
                List<Optional<Ingredient>> grid = new ArrayList<>();
                for (String row : pattern) {
                    for (char c : row.toCharArray()) {
                        grid.add(c == ' ' ? Optional.empty() : Optional.of(ingredient(key.get(String.valueOf(c)))));
                    }
                }
                yield new ShapedRecipe(pattern.get(0).length(), pattern.size(), grid, result);
            }
            case "minecraft:crafting_shapeless" -> {
                List<Ingredient> ingredients = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(e -> ingredients.add(ingredient(e)));
                yield new ShapelessRecipe(ingredients, result);
            }
            // Any other recipe type is dropped in this stub, while the game loads every registered
            // recipe type.
            default -> null;
        };
    }

    private static Ingredient ingredient(JsonElement json) {
        List<Item> items = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> items.add(item(e.getAsString())));
        else items.add(item(json.getAsString()));
        return new Ingredient(items);
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        return item;
    }
}
