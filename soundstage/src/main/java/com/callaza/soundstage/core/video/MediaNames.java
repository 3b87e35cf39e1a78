package com.callaza.soundstage.core.video;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Checks of file names taken from a directory's listing.
 *
 * Names beginning with a dot are refused, as are names containing a path
 * separator or a control character.
 */
public final class MediaNames {

    /** The longest name accepted. */
    public static final int MAX_LENGTH = 200;

    private MediaNames() {
    }

    /**
     * Whether the name is acceptable.
     *
     * @param name a candidate from the directory
     * @return {@code true} when the name is acceptable
     */
    public static boolean isAcceptable(String name) {
        // The length is counted in UTF-16 chars.
        if (name == null || name.isEmpty() || name.length() > MAX_LENGTH) {
            return false;
        }
        // This also refuses "." and "..".
        if (name.charAt(0) == '.') {
            return false;
        }
        for (var i = 0; i < name.length(); ++i) {
            var c = name.charAt(i);
            // Both separators are refused on every platform. isISOControl covers U+0000–U+001F and
            // U+007F–U+009F.
            if (c == '/' || c == '\\' || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The file a name refers to, when the name is acceptable and names a
     * regular file directly inside the directory.
     *
     * @param root the directory
     * @param name the name as it came back
     * @return the file, when the name is fit and is what it claims to be
     */
    public static Optional<Path> resolve(Path root, String name) {
        if (!isAcceptable(name)) {
            return Optional.empty();
        }
        // An absolute, normalised root lets the parent comparison work for a relative root too.
        var folder = root.toAbsolutePath().normalize();
        Path file;
        try {
            // A name the file system cannot represent throws InvalidPathException.
            file = folder.resolve(name).normalize();
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
        // The parent must equal the folder, so only a file directly inside it is accepted, never
        // one in a subdirectory.
        if (folder.equals(file.getParent()) && Files.isRegularFile(file)) {
            return Optional.of(file);
        }
        return Optional.empty();
    }
}
