/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.core.collectors): copies the matching log files into <output>/logs, scrubbing IP addresses and user names when asked. */
package org.jalrenor.support.common.core.collectors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

@Slf4j
public abstract class LogsCollector {
    private static final Pattern IP = Pattern.compile(
            "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b|\\b(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}\\b");
    private static final Pattern USER = Pattern.compile("(?i)(\\buser(?:_?name)?\"?\\s*[:=]\\s*\"?)[^\",\\s}|]+");

    @Setter
    private DefaultFilesMatcher filesMatcher = new DefaultFilesMatcher();

    protected abstract File getLogsDirectory();

    public void collect(SystemLogsConfiguration configuration, File outputFolder) {
        Path logsDir = getLogsDirectory().toPath();
        if (!configuration.enabled() || !Files.isDirectory(logsDir)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(logsDir)) {
            files = walk.filter(p -> filesMatcher.isMatch(p, configuration)).toList();
        } catch (IOException e) {
            log.warn("Failed to list logs in {}", logsDir, e);
            return;
        }
        Path target = outputFolder.toPath().resolve("logs");
        for (Path file : files) {
            try {
                Path copy = target.resolve(logsDir.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                if (configuration.scrubIps() || configuration.scrubUserNames()) {
                    copyScrubbed(file, copy, configuration);
                } else {
                    Files.copy(file, copy);
                }
            } catch (IOException e) {
                log.warn("Failed to collect log file {}", file, e);
            }
        }
        log.info("Collected {} log files", files.size());
    }

    private void copyScrubbed(Path source, Path target, SystemLogsConfiguration configuration) throws IOException {
        boolean gz = source.getFileName().toString().endsWith(".gz");
        try (InputStream in = gz ? new GZIPInputStream(Files.newInputStream(source)) : Files.newInputStream(source);
             OutputStream out = gz ? new GZIPOutputStream(Files.newOutputStream(target)) : Files.newOutputStream(target);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (configuration.scrubIps()) {
                    line = IP.matcher(line).replaceAll("*.*.*.*");
                }
                if (configuration.scrubUserNames()) {
                    line = USER.matcher(line).replaceAll("$1****");
                }
                writer.write(line);
                writer.newLine();
            }
        }
    }
}
