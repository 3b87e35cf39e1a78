package com.callaza.soundstage.core.ffmpeg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.tukaani.xz.XZInputStream;

/**
 * Unpacks what we take from a build archive and nothing else:
 * {@code bin/ffmpeg}, {@code bin/ffprobe}, the DLLs beside them on Windows,
 * the {@code lib} libraries they load and the licence text.
 *
 * <p>Every entry is checked against an explicit list before a byte of it is
 * written; anything not on it is skipped. Symlinks are only ever kept inside
 * {@code lib}, and only when they point at a library name.
 */
public final class FfmpegArchive {

    /** The largest single file allowed out of the archive. */
    static final long MAX_FILE_BYTES = 256L * 1024 * 1024;
    /** The whole unpacked tree, summed. */
    static final long MAX_TOTAL_BYTES = 768L * 1024 * 1024;

    /** {@code lib<name>.so} plus an optional run of numeric soname parts. */
    private static final Pattern LIBRARY = Pattern.compile("lib[A-Za-z0-9_+-]+\\.so(\\.[0-9]+)*");
    /** A Windows DLL beside the executables. */
    private static final Pattern DLL = Pattern.compile("[A-Za-z0-9_+-][A-Za-z0-9_.+-]*\\.dll");

    /** The one file from the root that is kept, so the install records its own licence. */
    static final String LICENCE = "LICENSE.txt";

    private FfmpegArchive() {
    }

    /**
     * Unpacks {@code archive} under {@code into}, which ends up holding
     * {@code bin/}, {@code lib/} and the licence text. Throws unless both the
     * ffmpeg binary and the prober came out of the archive: an install missing
     * either is an install we cannot run.
     */
    public static void extract(Path archive, FfmpegBuild build, Path into) throws IOException {
        Files.createDirectories(into);
        // One slot shared by every write() call, so the size limit covers the whole install and
        // not each file alone.
        long[] total = new long[] {0};
        if (build.archive() == FfmpegBuild.Archive.ZIP) {
            extractZip(archive, build, into, total);
        } else {
            extractTarXz(archive, build, into, total);
        }

        Path ffmpeg = into.resolve("bin").resolve(build.ffmpegName());
        Path ffprobe = into.resolve("bin").resolve(build.ffprobeName());
        // NOFOLLOW_LINKS means the binaries must be real files. destination() never keeps a
        // symlink in bin anyway.
        if (!Files.isRegularFile(ffmpeg, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("the archive holds no " + build.ffmpegName());
        }
        if (!Files.isRegularFile(ffprobe, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("the archive holds no " + build.ffprobeName());
        }
        // Windows has no POSIX permission view, so the exec bit is set only on other builds.
        if (!build.windows()) {
            executable(ffmpeg);
            executable(ffprobe);
        }
    }

    /**
     * The path an archive entry lands at under the install, relative to it, or
     * null when we do not keep it.
     */
    static String destination(String name, FfmpegBuild build, boolean symlink) {
        String prefix = build.root() + "/";
        // Only entries under the build's own root count. A backslash could act as a separator on
        // Windows, so any name holding one is dropped.
        if (!name.startsWith(prefix) || name.indexOf('\\') >= 0) {
            return null;
        }
        String relative = name.substring(prefix.length());
        if (relative.equals(LICENCE)) {
            return symlink ? null : relative;
        }
        int slash = relative.indexOf('/');
        if (slash < 0) {
            return null;
        }
        String directory = relative.substring(0, slash);
        String file = relative.substring(slash + 1);
        // Exactly one level below bin or lib. "." and ".." never get through: neither pattern
        // matches a name starting with a dot, and the executable names are fixed.
        if (file.isEmpty() || file.indexOf('/') >= 0) {
            return null;
        }

        if (directory.equals("bin")) {
            if (symlink) {
                return null;
            }
            if (file.equals(build.ffmpegName()) || file.equals(build.ffprobeName())) {
                return relative;
            }
            return build.windows() && DLL.matcher(file).matches() ? relative : null;
        }
        // Libraries in lib are kept only for non-Windows builds; Windows ones sit in bin as DLLs.
        if (directory.equals("lib") && !build.windows() && LIBRARY.matcher(file).matches()) {
            return relative;
        }
        return null;
    }

    /** Unpacks the kept files, then the links kept inside lib; anywhere else a symlink never takes us. */
    private static void extractTarXz(Path archive, FfmpegBuild build, Path into, long[] total) throws IOException {
        List<String[]> links = new ArrayList<>();
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(archive), 1 << 16);
                InputStream xz = new XZInputStream(raw)) {
            TarReader tar = new TarReader(xz);
            // Tar entries of any other type, directories included, are skipped. write() creates
            // the parent directories itself.
            for (TarReader.Entry entry; (entry = tar.next()) != null;) {
                if (entry.type() == TarReader.Type.FILE) {
                    String relative = destination(entry.name(), build, false);
                    if (relative != null) {
                        write(tar.content(), into.resolve(relative), total);
                    }
                } else if (entry.type() == TarReader.Type.SYMLINK) {
                    String relative = destination(entry.name(), build, true);
                    if (relative == null) {
                        continue;
                    }
                    String target = entry.linkName();
                    // The target must be a bare library name with no slash, so the link can only
                    // resolve inside lib.
                    if (target == null || !LIBRARY.matcher(target).matches()) {
                        throw new IOException("the archive links " + entry.name() + " somewhere unexpected");
                    }
                    links.add(new String[] {relative, target});
                }
            }
        }
        // Links are made only once every file is out, so each can be checked
        // to end on a file the archive really held.
        Map<String, String> linkTargets = new HashMap<>();
        for (String[] link : links) {
            linkTargets.put(link[0], link[1]);
        }
        for (String[] link : links) {
            Path at = into.resolve(link[0]);
            // Resolved before anything is deleted, so a chain that ends nowhere throws before this
            // link's path is touched.
            Path file = resolveLink(into, link[0], linkTargets);
            // Clears a file or link already at that path, since createSymbolicLink fails when the
            // path exists.
            Files.deleteIfExists(at);
            try {
                Files.createSymbolicLink(at, Path.of(link[1]));
            } catch (UnsupportedOperationException | IOException noLinks) {
                // A filesystem without links only costs the duplicate bytes.
                Files.copy(file, at, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Follows a chain of kept links to the file it ended on, refusing to go anywhere unheld. */
    private static Path resolveLink(Path into, String relative, Map<String, String> linkTargets) throws IOException {
        String at = relative;
        // At most eight hops; a loop or a longer chain ends in the exception below. For example,
        // lib/libx.so to libx.so.1 to libx.so.1.2, a file, returns lib/libx.so.1.2.
        for (int hops = 0; hops < 8; hops++) {
            String target = linkTargets.get(at);
            if (target == null) {
                Path file = into.resolve(at);
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    return file;
                }
                break;
            }
            // Keeps the link's own directory, "lib/", and swaps in the target's name.
            at = at.substring(0, at.lastIndexOf('/') + 1) + target;
        }
        throw new IOException("the archive links " + relative + " to a file it does not hold");
    }

    private static void extractZip(Path archive, FfmpegBuild build, Path into, long[] total) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // Directory entries carry no data, and write() makes parents as needed.
                if (entry.isDirectory()) {
                    continue;
                }
                String relative = destination(entry.getName(), build, false);
                if (relative == null) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    write(in, into.resolve(relative), total);
                }
            }
        }
    }

    /** Copies one entry to its file, holding it and the whole tree to the size limits. */
    private static void write(InputStream in, Path target, long[] total) throws IOException {
        Files.createDirectories(target.getParent());
        long written = 0;
        byte[] buffer = new byte[1 << 16];
        // NOFOLLOW_LINKS keeps the open from following a symlink already sitting at the path.
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            for (int n; (n = in.read(buffer)) >= 0;) {
                written += n;
                total[0] += n;
                // Both limits are checked before the chunk is written, so the chunk that crosses a
                // limit never reaches the file.
                if (written > MAX_FILE_BYTES) {
                    throw new IOException(target.getFileName() + " is larger than any ffmpeg file");
                }
                if (total[0] > MAX_TOTAL_BYTES) {
                    throw new IOException("the archive unpacks larger than any ffmpeg build");
                }
                out.write(buffer, 0, n);
            }
        }
        // Anything with ".so" in its name, versioned sonames included, gets the exec bit like the
        // binaries.
        if (target.getFileName().toString().contains(".so")) {
            executable(target);
        }
    }

    private static void executable(Path file) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        // Null where the filesystem has no POSIX view, which makes this a no-op there.
        if (view != null) {
            view.setPermissions(PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }
}
