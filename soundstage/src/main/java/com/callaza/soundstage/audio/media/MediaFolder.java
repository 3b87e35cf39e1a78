package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.core.video.MediaNames;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's media folder, {@code soundstage-media} in the server's directory. Set up at every
 * server start while the folder is enabled and forgotten once the server has stopped, so nothing
 * carries over to the next server in the same process.
 */
public final class MediaFolder {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage Media");
    public static final String FOLDER_NAME = "soundstage-media";

    /** Read from the load thread, the server thread and the media I/O pool. */
    private static volatile Path root;

    private MediaFolder() {
    }

    public static void serverStarting(Path serverDirectory, boolean enabled) {
        root = null;
        if (!enabled) return;
        Path folder = serverDirectory.resolve(FOLDER_NAME);
        try {
            Files.createDirectories(folder);
            root = folder;
        } catch (IOException e) {
            LOGGER.warn("Could not create the media folder {}: {}", folder, e.toString());
        }
    }

    public static void serverStopped() {
        root = null;
    }

    /** The file of that name directly inside the folder, if the folder is set up and the file is there. */
    public static Optional<Path> resolve(String name) {
        Path folder = root;
        if (folder == null) return Optional.empty();
        return MediaNames.resolve(folder, name).filter(Files::isRegularFile);
    }

    /** The folder's playable file names, sorted and capped; empty when the folder is missing or unreadable. */
    public static MediaListing.Result listNames() {
        Path folder = root;
        List<String> names = new ArrayList<>();
        if (folder != null) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    if (MediaNames.isAcceptable(name) && Files.isRegularFile(file)) names.add(name);
                }
            } catch (IOException e) {
                LOGGER.warn("Could not list the media folder {}: {}", folder, e.toString());
                names.clear();
            }
        }
        return MediaListing.cap(names, MediaListing.MAX_ENTRIES);
    }
}
