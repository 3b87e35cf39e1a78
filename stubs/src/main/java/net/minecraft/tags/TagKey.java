// Stand-in for Minecraft's TagKey: a named set of registry ids, read from data/<ns>/tags/<registry>/<path>.json on the classpath.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<String, Set<Identifier>> LOADED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the tag lists {@code id}, directly or through a tag it includes. */
    public boolean contains(Identifier id) {
        // Each tag is read once and kept for the life of the process, where Minecraft rebinds tags
        // on every data reload.
        return LOADED.computeIfAbsent(registry.identifier().getPath() + "/" + location, k -> load(registry.identifier().getPath(), location, new HashSet<>())).contains(id);
    }

    private static Set<Identifier> load(String registry, Identifier tag, Set<Identifier> seen) {
        Set<Identifier> ids = new HashSet<>();
        if (!seen.add(tag)) return ids;
        String path = "data/" + tag.getNamespace() + "/tags/" + registry + "/" + tag.getPath() + ".json";
        try {
            // Every matching classpath file is merged and a replace field is ignored, unlike
            // Minecraft, where replace true drops entries from earlier packs.
            for (URL file : java.util.Collections.list(TagKey.class.getClassLoader().getResources(path))) {
                try (InputStream in = file.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (entry.startsWith("#")) ids.addAll(load(registry, Identifier.parse(entry.substring(1)), seen));
                        else ids.add(Identifier.parse(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }
}
