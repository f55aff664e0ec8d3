/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.core.collectors): takes a regular file whose lifetime (created, or last modified if earlier, .. last modified) overlaps the configured days; an unreadable file is not taken. */
package org.jalrenor.support.common.core.collectors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

public class DefaultFilesMatcher {
    public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
            long endExclusive = configuration.endDate().getTime() + TimeUnit.DAYS.toMillis(1);
            long modified = attributes.lastModifiedTime().toMillis();
            return attributes.isRegularFile() && modified >= configuration.startDate().getTime()
                    && Math.min(attributes.creationTime().toMillis(), modified) < endExclusive;
        } catch (IOException e) {
            return false;
        }
    }
}
