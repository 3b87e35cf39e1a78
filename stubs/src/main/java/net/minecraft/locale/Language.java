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

    /**
     * Merges the en_us.json of every namespace in sorted order, so a later file overwrites a key
     * an earlier one set, whereas Minecraft's default Language holds only its own en_us entries.
     */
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

    /**
     * The namespaces named by the mods on the classpath, plus minecraft's, plus every namespace with an
     * assets/<namespace>/lang/en_us.json in a class path root (a folder or a jar), such as armalib_ui's.
     */
    private static java.util.Set<String> namespaces(ClassLoader loader) throws IOException {
        java.util.Set<String> namespaces = new java.util.TreeSet<>(java.util.List.of("minecraft"));
        java.util.regex.Pattern langFile = java.util.regex.Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
        java.util.Set<String> roots = new java.util.TreeSet<>();
        // Folder roots answer for ""; jar roots are found through the manifest or mods.toml they carry.
        for (String marker : java.util.List.of("", "META-INF/MANIFEST.MF", "META-INF/neoforge.mods.toml")) {
            for (URL url : java.util.Collections.list(loader.getResources(marker))) {
                String text = url.toString();
                roots.add(text.startsWith("jar:") ? text.substring(4, text.indexOf("!/"))
                        : text.substring(0, text.length() - marker.length()));
            }
        }
        for (String root : roots) {
            try {
                java.nio.file.Path path = java.nio.file.Path.of(java.net.URI.create(root));
                if (java.nio.file.Files.isDirectory(path)) {
                    java.nio.file.Path assets = path.resolve("assets");
                    if (!java.nio.file.Files.isDirectory(assets)) continue;
                    try (var dirs = java.nio.file.Files.list(assets)) {
                        dirs.filter(dir -> java.nio.file.Files.isRegularFile(dir.resolve("lang/en_us.json")))
                                .forEach(dir -> namespaces.add(dir.getFileName().toString()));
                    }
                } else if (java.nio.file.Files.isRegularFile(path)) {
                    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path.toFile())) {
                        zip.stream().map(java.util.zip.ZipEntry::getName).map(langFile::matcher)
                                .filter(java.util.regex.Matcher::matches).forEach(m -> namespaces.add(m.group(1)));
                    }
                }
            } catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
                // A root that is not a local file or folder holds no language files to list.
            }
        }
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
