/*
 * Derives the etc, log and work folder paths from a home dir, and creates them on demand.
 */
package com.jalrenor.jfconfig.environment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;

/**
 * The node's folders under its home dir: var/etc, var/log and var/work/jfconfig.
 */
@Getter
public class JfConfigFileSystemLayout {
    private final Path etcDir;
    private final Path logDir;
    private final Path workDir;

    /**
     * Only resolves paths; nothing touches the disk until createDirectoriesIfNeeded.
     */
    public JfConfigFileSystemLayout(Path homeDir) {
        this.etcDir = homeDir.resolve("var/etc");
        this.logDir = homeDir.resolve("var/log");
        this.workDir = homeDir.resolve("var/work/jfconfig");
    }

    public void createDirectoriesIfNeeded() {
        try {
            // Existing folders are left alone. The first failure stops the loop and surfaces as
            // UncheckedIOException, so later folders are not attempted.
            for (Path dir : new Path[]{etcDir, logDir, workDir}) {
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create the service directories", e);
        }
    }
}
