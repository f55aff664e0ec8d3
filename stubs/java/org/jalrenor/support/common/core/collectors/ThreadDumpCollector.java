/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.core.collectors): writes count thread dumps, interval milliseconds apart, to <output>/thread_dumps/thread_dump_<n>.txt. */
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.ThreadDumpConfiguration;

@Slf4j
public class ThreadDumpCollector {
    public void collect(ThreadDumpConfiguration configuration, File outputFolder) {
        if (!configuration.enabled() || configuration.count() <= 0) {
            return;
        }
        Path dir = outputFolder.toPath().resolve("thread_dumps");
        try {
            Files.createDirectories(dir);
            for (int i = 1; i <= configuration.count(); i++) {
                if (i > 1 && configuration.interval() > 0) {
                    Thread.sleep(configuration.interval());
                }
                Files.writeString(dir.resolve("thread_dump_" + i + ".txt"), dump());
            }
        } catch (IOException e) {
            log.warn("Failed to write thread dump", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String dump() {
        StringBuilder out = new StringBuilder("Thread dump at ").append(Instant.now()).append("\n\n");
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            out.append('"').append(t.getThreadName()).append("\" #").append(t.getThreadId())
                    .append(t.isDaemon() ? " daemon" : "").append(" prio=").append(t.getPriority())
                    .append(' ').append(t.getThreadState());
            if (t.getLockName() != null) {
                out.append(" on ").append(t.getLockName());
                if (t.getLockOwnerName() != null) {
                    out.append(" owned by \"").append(t.getLockOwnerName()).append('"');
                }
            }
            out.append('\n');
            for (StackTraceElement frame : t.getStackTrace()) {
                out.append("\tat ").append(frame).append('\n');
            }
            out.append('\n');
        }
        return out.toString();
    }
}
