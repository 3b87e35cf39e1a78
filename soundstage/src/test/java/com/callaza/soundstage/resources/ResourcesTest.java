/*
 * Checks that the resource files match the code and registries, reading them from the classpath
 * after one client load of the host shared by all tests. The key test scans the Java sources for
 * quoted translation keys. It adds the keys the code builds from enums, config paths and registry
 * description ids, then requires each to resolve in the loaded Language. The model test walks
 * blockstates, item definitions, models and textures for every soundstage block and item,
 * collecting problems in a list so that one failure reports them all. It then checks a few block
 * tags through MusicSource and SpeakerFinish.
 */
package com.callaza.soundstage.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.MusicSource;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.core.ChannelMode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;

import host.ExampleHost;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The resources the code and the host read: translations, models and the data behind blocks. */
class ResourcesTest {
    /** A translation key written out in the code: a known prefix, and not a prefix itself (no trailing dot). */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:gui|chat|tooltip|block|item|itemGroup|armalib_ui|armalib_config|soundstage\\.toast)\\.[a-z0-9_.]*[a-z0-9_])\"");
    /**
     * The client host loaded once in load, whose special model renderers the model test needs.
     */
    private static ExampleHost host;

    @BeforeAll
    static void load() {
        host = ExampleHost.load(Dist.CLIENT);
    }

    /**
     * KEY requires a known prefix, a dot, and a last character that is not a dot. So
     * "gui.soundstage.play" in quotes counts, while "gui.soundstage." does not, since that is a
     * prefix joined to a name at runtime.
     */
    @Test
    void everyKeyTheCodeUsesHasAnEnglishEntry() throws IOException {
        Set<String> keys = new TreeSet<>();
        // Both paths are relative to the working directory, one for this mod's sources and one for
        // the sibling armalib sources.
        for (Path root : List.of(Path.of("src/main/java"), Path.of("../armalib/src/main/java"))) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                    for (String line : Files.readAllLines(file)) {
                        // Lines starting with "*" or "//" are comment lines, so keys only
                        // mentioned in docs are not required.
                        if (line.strip().startsWith("*") || line.strip().startsWith("//")) continue;
                        Matcher m = KEY.matcher(line);
                        while (m.find()) keys.add(m.group(1));
                    }
                }
            }
        }
        // A lower bound on keys found. If the source roots do not resolve, the scan finds nothing,
        // and this check stops the test from passing with an empty set.
        assertTrue(keys.size() > 150, "keys found in the sources: " + keys.size());
        // Keys built from a prefix and a name.
        for (ChannelMode mode : ChannelMode.values()) keys.add("gui.soundstage.channel." + mode.name().toLowerCase(Locale.ROOT));
        for (AudioPlayerScreen.Tab tab : AudioPlayerScreen.Tab.values())
            keys.add("gui.soundstage.receiver.tab." + tab.name().toLowerCase(Locale.ROOT));
        for (String loop : List.of("off", "track", "queue")) keys.add("gui.soundstage.player.loop." + loop);
        for (Direction facing : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST))
            keys.add("gui.soundstage.receiver.facing." + facing.getSerializedName());
        for (Scope scope : Scope.values()) keys.add("armalib_config.scope." + scope.name().toLowerCase(Locale.ROOT));
        // The config screen's labels: config.<id>.<spec>.<section path> and .<setting path>.
        for (String id : Configs.mods()) {
            if (!id.startsWith("soundstage")) continue;
            for (ConfigSpec spec : Configs.specs(id)) {
                for (Setting<?> setting : spec.settings()) {
                    // Each prefix of a setting's path becomes a label key, so section headings are
                    // checked too. For example, a path of [audio, volume] adds
                    // config.<id>.<spec>.audio and config.<id>.<spec>.audio.volume.
                    for (int depth = 1; depth <= setting.path().size(); depth++)
                        keys.add("config." + id + "." + spec.name() + "." + String.join(".", setting.path().subList(0, depth)));
                }
            }
        }
        for (Identifier id : BuiltInRegistries.BLOCK.keySet())
            if (id.getNamespace().equals("soundstage")) keys.add(BuiltInRegistries.BLOCK.getValue(id).getDescriptionId());
        for (Identifier id : BuiltInRegistries.ITEM.keySet())
            if (id.getNamespace().equals("soundstage")) keys.add(BuiltInRegistries.ITEM.getValue(id).getDescriptionId());
        // Each key is looked up in the Language the host loaded, which is where the en_us entries
        // end up.
        List<String> missing = keys.stream().filter(key -> !Language.getInstance().has(key)).toList();
        assertEquals(List.of(), missing, "keys with no entry in any assets/*/lang/en_us.json");
    }

    @Test
    void everyBlockAndItemHasItsModelsLootAndTags() throws IOException {
        // Problems are collected rather than asserted one by one, so a single run lists every
        // missing file.
        List<String> problems = new ArrayList<>();
        // The special renderer types registered with the client host are what item definitions of
        // type minecraft:special may ask for.
        Set<Identifier> specials = host.client.specialModelRenderers.types().keySet();
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            if (!id.getNamespace().equals("soundstage")) continue;
            // Each variant's model string is checked, and json already reports a missing
            // blockstate file before this returns null.
            JsonObject state = json("assets/soundstage/blockstates/" + id.getPath() + ".json", problems);
            if (state != null) for (JsonElement variant : state.getAsJsonObject("variants").asMap().values())
                model(variant.getAsJsonObject().get("model").getAsString(), problems);
            JsonObject loot = json("data/soundstage/loot_table/blocks/" + id.getPath() + ".json", problems);
            // The loot table only has to name the block's own id somewhere. This is checked in the
            // compact JSON text, as "name":"soundstage:<path>".
            if (loot != null && !loot.toString().contains("\"name\":\"" + id + "\"")) problems.add(id + "'s loot table does not drop it");
        }
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (!id.getNamespace().equals("soundstage")) continue;
            JsonObject definition = json("assets/soundstage/items/" + id.getPath() + ".json", problems);
            if (definition != null) itemModels(definition.get("model"), specials, problems);
        }
        assertEquals(List.of(), problems);
        // The tags: speakers make mobs dance, and the default casing is a casing.
        Block speaker = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("soundstage", "speaker"));
        // The speaker's default state must count as a music source.
        assertTrue(MusicSource.isMusicSource(speaker.defaultBlockState()));
        // Stripped dark oak wood and oak planks must both count as casing material, and gray wool
        // must not.
        assertTrue(SpeakerFinish.isCasingMaterial(Blocks.STRIPPED_DARK_OAK_WOOD) && SpeakerFinish.isCasingMaterial(Blocks.OAK_PLANKS));
        assertTrue(!SpeakerFinish.isCasingMaterial(Blocks.GRAY_WOOL));
    }

    /** Every model an item definition names, and every special renderer type it asks for. */
    private static void itemModels(JsonElement node, Set<Identifier> specials, List<String> problems) {
        // Each element of an array is walked, and a nested array or object gets the same
        // treatment.
        if (node.isJsonArray()) node.getAsJsonArray().forEach(e -> itemModels(e, specials, problems));
        // Strings, numbers and other primitives carry nothing to check.
        if (!node.isJsonObject()) return;
        JsonObject object = node.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        // A plain model node's "model" string is checked, and its entries are walked below as
        // well.
        if (type.equals("minecraft:model")) model(object.get("model").getAsString(), problems);
        // A special node has a base model and a renderer type. The type must be registered with
        // the host. The node returns without descending further, since its "model" is a renderer
        // description rather than a model name.
        if (type.equals("minecraft:special")) {
            model(object.get("base").getAsString(), problems);
            Identifier special = Identifier.parse(object.getAsJsonObject("model").get("type").getAsString());
            if (!specials.contains(special)) problems.add("no special model renderer " + special);
            return;
        }
        // Any other object, such as a conditional or a select, is searched in every value for
        // nested model nodes.
        object.entrySet().forEach(e -> itemModels(e.getValue(), specials, problems));
    }

    /** A model of this mod exists, and so do the textures it names. */
    private static void model(String name, List<String> problems) {
        Identifier id = Identifier.parse(name);
        // Only soundstage models are checked. Parents and models of other namespaces are skipped.
        if (!id.getNamespace().equals("soundstage")) return;
        JsonObject model = json("assets/soundstage/models/" + id.getPath() + ".json", problems);
        // A missing model is already reported by json, and a model without textures has nothing
        // more to check.
        if (model == null || !model.has("textures")) return;
        for (JsonElement texture : model.getAsJsonObject("textures").asMap().values()) {
            Identifier t = Identifier.parse(texture.getAsString());
            // A texture id maps to a PNG on the classpath. For example, "soundstage:block/speaker"
            // becomes assets/soundstage/textures/block/speaker.png.
            String file = "assets/" + t.getNamespace() + "/textures/" + t.getPath() + ".png";
            if (ResourcesTest.class.getClassLoader().getResource(file) == null) problems.add("missing " + file);
        }
    }

    private static JsonObject json(String file, List<String> problems) {
        // Files are found on the test classpath, so these are the resources the host loads.
        URL url = ResourcesTest.class.getClassLoader().getResource(file);
        if (url == null) {
            problems.add("missing " + file);
            return null;
        }
        // The file is read as UTF-8 and parsed as one JSON object.
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            problems.add(file + ": " + e);
            return null;
        }
    }
}
