/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.core.collectors.system.info): writes host, OS, JVM, memory and disk facts to <output>/system_info.txt. */
package org.jalrenor.support.common.core.collectors.system.info;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.SystemInfoConfiguration;

@Slf4j
public class SystemInfoCollector {
    public void collect(SystemInfoConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean jvm = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("Collected at", Instant.now());
        try {
            info.put("Host name", InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            info.put("Host name", "unknown");
        }
        info.put("OS", os.getName() + " " + os.getVersion() + " (" + os.getArch() + ")");
        info.put("Available processors", os.getAvailableProcessors());
        info.put("System load average", os.getSystemLoadAverage());
        info.put("Java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        info.put("JVM", jvm.getVmName() + " " + jvm.getVmVersion());
        info.put("JVM uptime", Duration.ofMillis(jvm.getUptime()));
        info.put("Heap", memory.getHeapMemoryUsage());
        info.put("Non-heap", memory.getNonHeapMemoryUsage());
        info.put("Max memory (bytes)", runtime.maxMemory());
        info.put("Total memory (bytes)", runtime.totalMemory());
        info.put("Free memory (bytes)", runtime.freeMemory());
        info.put("Live threads", ManagementFactory.getThreadMXBean().getThreadCount());
        File disk = outputFolder.getAbsoluteFile();
        info.put("Disk total/usable (bytes)", disk.getTotalSpace() + " / " + disk.getUsableSpace());
        StringBuilder out = new StringBuilder();
        info.forEach((key, value) -> out.append(key).append(": ").append(value).append('\n'));
        try {
            Files.createDirectories(outputFolder.toPath());
            Files.writeString(outputFolder.toPath().resolve("system_info.txt"), out);
        } catch (IOException e) {
            log.warn("Failed to write system info", e);
        }
    }
}
