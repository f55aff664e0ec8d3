/* Stand-in for the maker's common library (org.jalrenor.common): packs a directory's content into an archive file. */
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalrenor.common.archive.ArchiveType;

public final class ArchiveUtils {
    private ArchiveUtils() {
    }

    /**
     * Entries are named relative to sourceDirectory; recursive takes subdirectories too, otherwise
     * only its files.
     */
    public static void archive(File sourceDirectory, File archive, boolean recursive, ArchiveType type) throws IOException {
        if (type != ArchiveType.ZIP) {
            throw new IllegalArgumentException("Unsupported archive type " + type);
        }
        Path root = sourceDirectory.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root, recursive ? Integer.MAX_VALUE : 1)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        Files.createDirectories(archive.toPath().toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(archive.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
