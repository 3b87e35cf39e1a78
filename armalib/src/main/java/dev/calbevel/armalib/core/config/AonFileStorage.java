package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.tags.MapTag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The file a {@link ConfigSpec} is kept in, as AON text. */
public final class AonFileStorage {
    private final Path file;

    private AonFileStorage(Path file) {
        this.file = file;
    }

    public static AonFileStorage in(Path configDirectory, ConfigSpec spec) {
        return new AonFileStorage(configDirectory.resolve(spec.name() + ".aon"));
    }

    public Path file() {
        return file;
    }

    /** The file's contents, or {@code null} when there is no file. */
    MapTag read() throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        return AON.fromText(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Writes beside the file and then moves it over, so a failed write never leaves half a config. */
    void write(MapTag root) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, AON.toText(root), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
