/*
 * Checks ConfigSpec against its file storage and its remote overrides. The first load writes a
 * commented default file. Hand edits are then read back with one warning per rejected line, saved
 * values reload into a fresh spec, and an unclosed file falls back to defaults and is left
 * untouched. Each setting kind must refuse out-of-rule values and parse back what it formats, and
 * server values must override local ones until replaced or cleared.
 */
package dev.calbevel.armalib.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSpecTest {

    enum Size { SMALL, MEDIUM, LARGE }

    /** A spec with one setting of each kind, in two sections. */
    private static final class Spec {
        final StringSetting token;
        final BooleanSetting enabled;
        final StringListSetting allow;
        final IntSetting maxQueue;
        final DoubleSetting gain;
        final EnumSetting<Size> size;
        final ConfigSpec spec;

        Spec() {
            // Each Spec builds a fresh set of settings, so two instances share no values.
            ConfigSpec.Builder b = ConfigSpec.builder("test", Scope.SERVER);
            b.push("general", "General things.");
            token = b.define("token", "", "A credential.");
            // The token is marked secret; later checks expect it to stay out of the effective tree
            // and to be refused from the server.
            token.secret();
            enabled = b.define("enabled", true, "Whether it runs.");
            allow = b.defineList("allow", List.of("a"), "Patterns.");
            b.pop();
            b.push("limits");
            maxQueue = b.defineInRange("maxQueue", 100, 1, 1000, "How many fit.");
            gain = b.defineInRange("gain", 1.0f, 0.25, 8.0);
            size = b.defineEnum("size", Size.MEDIUM);
            b.pop();
            spec = b.build();
        }
    }

    @Test
    void fileIsCreatedWithDefaultsThenReadsHandEdits(@TempDir Path dir) throws Exception {
        Spec s = new Spec();
        AonFileStorage storage = AonFileStorage.in(dir, s.spec);
        List<String> warnings = new ArrayList<>();

        // The first load finds no file, so it reports created and writes the defaults.
        assertTrue(s.spec.load(storage, warnings::add).created());
        String text = Files.readString(storage.file());
        // A section's comment comes just above its opening line. A setting gets its own comment,
        // then a generated line with its range and default, all indented four spaces.
        assertTrue(text.contains("# General things.\ngeneral {"), text);
        assertTrue(text.contains("    # How many fit.\n    # Accepts a whole number from 1 to 1000. Default: 100\n    maxQueue = 100\n"), text);

        // The edits cover a valid int, a lowercase unquoted enum name, a list whose file escape
        // doubles the backslash, a value that is not a boolean, and an unknown key.
        Files.writeString(storage.file(), text
                .replace("maxQueue = 100", "maxQueue = 250")
                .replace("size = \"MEDIUM\"", "size = small")
                .replace("allow = [\"a\"]", "allow = [\"^https://a\\\\.b/.*\", \"x\"]")
                .replace("enabled = true", "enabled = maybe")
                + "stray = 1\n");
        // enabled is set to false first, so the later true shows that the bad value gives the
        // default, not the value held before.
        s.enabled.set(false);
        assertFalse(s.spec.load(storage, warnings::add).created());
        assertEquals(250, s.maxQueue.get());
        assertEquals(Size.SMALL, s.size.get());
        assertEquals(List.of("^https://a\\.b/.*", "x"), s.allow.get());
        assertTrue(s.enabled.get());
        // Exactly two warnings: the bad boolean and the stray key. The other edits are all
        // accepted.
        assertEquals(2, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).contains("general.enabled: 'maybe' is not true or false"), warnings.get(0));
        assertTrue(warnings.get(1).contains("unknown setting stray"), warnings.get(1));

        // Saved values, the secret and escaped text included, read back into a fresh spec.
        s.token.set("t0ken\"");
        s.gain.set(0.3);
        s.spec.save(storage);
        // A fresh spec starts at its defaults, so each value that matches the saved one must have
        // come from the file.
        Spec fresh = new Spec();
        fresh.spec.load(storage, warnings::add);
        assertEquals("t0ken\"", fresh.token.get());
        assertEquals(0.3, fresh.gain.get());
        assertEquals(s.allow.get(), fresh.allow.get());
        assertEquals(250, fresh.maxQueue.get());

        // An unreadable file gives the defaults and is left as it is for the user to fix.
        Files.writeString(storage.file(), "limits {\n maxQueue = 5\n");
        // The list is cleared so that index 0 holds the warning from this load.
        warnings.clear();
        assertFalse(fresh.spec.load(storage, warnings::add).created());
        assertEquals(100, fresh.maxQueue.get());
        assertTrue(warnings.get(0).contains("never closed"), warnings.toString());
        assertEquals("limits {\n maxQueue = 5\n", Files.readString(storage.file()));
    }

    @Test
    void settingsRefuseWhatBreaksTheirRules() {
        Spec s = new Spec();
        // 2^32 + 5 would wrap to 5, which is in range, so it must be refused as a long. The double
        // 2.5 is not whole and is refused, while 3.0 is accepted as 3.
        assertFalse(s.maxQueue.parse(1001L).accepted());
        assertFalse(s.maxQueue.parse((1L << 32) + 5).accepted(), "a long is not wrapped into int range");
        assertFalse(s.maxQueue.parse(2.5).accepted());
        assertEquals(3, s.maxQueue.parse(3.0).value());
        // NaN and values outside 0.25 to 8.0 are refused. So are an unknown enum name, a list with
        // a non-string entry, and a number given for a boolean.
        assertFalse(s.gain.parse(Double.NaN).accepted());
        assertFalse(s.gain.parse(8.5).accepted());
        assertFalse(s.size.parse("HUGE").accepted());
        assertFalse(s.allow.parse(List.of("a", 1L)).accepted());
        assertFalse(s.enabled.parse(1L).accepted());

        // Every kind takes back what it formats, as the screen's choice rows rely on.
        for (Size size : Size.values()) assertEquals(size, s.size.parse(s.size.format(size)).value());
        // The choice rows depend on each kind reading back what it formats.
        assertEquals(0.3, s.gain.parse(s.gain.format(0.3)).value());
        assertEquals(42, s.maxQueue.parse(s.maxQueue.format(42)).value());

        // A set outside 1 to 1000 throws and leaves the old value.
        assertThrows(IllegalArgumentException.class, () -> s.maxQueue.set(0));
        assertEquals(100, s.maxQueue.get());

        ConfigSpec.Builder b = ConfigSpec.builder("rules", Scope.COMMON);
        // A default below its own range of 10 to 20 is refused when the setting is defined.
        assertThrows(IllegalArgumentException.class, () -> b.defineInRange("low", 5, 10, 20));
        b.define("twice", true);
        // A name already defined is refused, even with a different value type.
        assertThrows(IllegalArgumentException.class, () -> b.define("twice", "x"));
        // pop with no open section throws.
        assertThrows(IllegalStateException.class, b::pop);

        // The list keeps its instance until its value really changes (the default is not empty,
        // since every empty copy is one shared instance).
        List<String> before = s.allow.get();
        // An equal copy does not replace the stored list, so the same instance stays.
        s.allow.set(new ArrayList<>(before));
        assertSame(before, s.allow.get());
        s.allow.set(List.of("b"));
        assertNotSame(before, s.allow.get());

        assertFalse(s.spec.effectiveTree().toString().contains("token"), "a secret never goes on the wire");
    }

    @Test
    @SuppressWarnings("unchecked")
    void remoteValuesOverrideUntilCleared() {
        Spec s = new Spec();
        List<String> listBefore = s.allow.get();
        // Turning the effective tree into a tag and back must give an equal tree. The test then
        // edits that map to build a remote payload.
        Map<String, Object> tree = AonTrees.toTree(AonTrees.toTag(s.spec.effectiveTree()));
        assertEquals(s.spec.effectiveTree(), tree);

        Map<String, Object> limits = (Map<String, Object>) tree.get("limits");
        // maxQueue 500 is valid, gain 99.0 is out of range, newer is unknown and token is a
        // secret. Only maxQueue should take effect.
        limits.put("maxQueue", 500L);
        limits.put("gain", 99.0);
        limits.put("newer", 1L);
        ((Map<String, Object>) tree.get("general")).put("token", "stolen");

        // The refusals are sorted before comparing, because their order is not part of the check.
        List<String> refused = s.spec.applyRemote(tree);
        assertEquals(List.of("general.token: a secret is never taken from the server",
                "limits.gain: '99.0' is not a number from 0.25 to 8.0",
                "unknown setting limits.newer"), refused.stream().sorted().toList());
        // get returns the remote 500, while local still holds the file value of 100.
        assertEquals(500, s.maxQueue.get());
        assertEquals(100, s.maxQueue.local());
        // The refused remote gain and token leave the local values in force.
        assertEquals(1.0, s.gain.get());
        assertEquals("", s.token.get());
        assertSame(listBefore, s.allow.get(), "an equal remote list keeps the instance");

        // A later payload replaces the earlier overrides rather than adding to them.
        s.spec.applyRemote(new LinkedHashMap<>());
        // An empty payload drops the earlier maxQueue override. clearRemote then also returns to
        // the local value after a full reapply.
        assertEquals(100, s.maxQueue.get());
        s.spec.applyRemote(tree);
        s.spec.clearRemote();
        assertEquals(100, s.maxQueue.get());
    }
}
