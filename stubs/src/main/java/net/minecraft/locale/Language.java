// Stand-in for Minecraft's Language: en_us translations read from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) instance = language = load();
        return language;
    }

    private static Language load() {
        Map<String, String> entries = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            for (String namespace : namespaces(loader)) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> file = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                        if (file != null) entries.putAll(file);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Language(entries);
    }

    /** The namespaces named by the mods on the classpath, plus minecraft's. */
    private static java.util.Set<String> namespaces(ClassLoader loader) throws IOException {
        java.util.Set<String> namespaces = new java.util.TreeSet<>(java.util.List.of("minecraft"));
        Enumeration<URL> metadata = loader.getResources("META-INF/neoforge.mods.toml");
        while (metadata.hasMoreElements()) {
            try (var in = metadata.nextElement().openStream()) {
                var matcher = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) namespaces.add(matcher.group(1));
            }
        }
        return namespaces;
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }
}
