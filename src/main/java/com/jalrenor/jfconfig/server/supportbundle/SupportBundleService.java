/*
 * Builds a support bundle for one node and returns a stream over its zip. It creates a per-node
 * work directory under the configured work dir, fills it with system info, logs and thread dumps,
 * and adds a JSON node manifest. It then zips the whole bundle directory and deletes that
 * directory. Every path built from bundleId or nodeId is normalized and must stay under its base,
 * so input such as ../x fails with SupportBundleParametersException before anything is written.
 * Generation runs under the lock; delete does not take it.
 */
package com.jalrenor.jfconfig.server.supportbundle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.SupportBundleParametersException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.jalrenor.support.common.core.collectors.ThreadDumpCollector;
import org.jalrenor.support.common.core.collectors.system.info.SystemInfoCollector;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class SupportBundleService {
    private final ConfigurationProvider configurationProvider;
    private final ObjectMapper objectMapper;
    /**
     * Held for the whole generateBundle call, so this instance never collects or archives two
     * bundles at once.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final ServiceId serviceId;

    /**
     * The steps depend on one another: collection and the manifest need the work directory, and
     * archiving both zips and removes the bundle directory, so nothing may be written after it.
     * The stream is opened before unlock but read after it, and the caller must close it.
     */
    public InputStream generateBundle(SupportBundleConfig bundleConfig, ServiceId artifactoryServiceId, String nodeId) throws IOException, SupportBundleParametersException {
        lock.lock();
        try {
            Path supportBundleWorkDir = createSupportBundleWorkDirectory(bundleConfig.getId(), artifactoryServiceId.getFormattedName(), nodeId);
            collect(bundleConfig, supportBundleWorkDir.toFile());
            writeManifest(bundleConfig, nodeId, supportBundleWorkDir);
            Path archivePath = createSupportBundleArchive(bundleConfig.getId());
            return Files.newInputStream(archivePath);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the same containment check as generation. A missing archive is a no-op, not an error.
     */
    public void delete(String bundleId) throws IOException, SupportBundleParametersException {
        Path localFile = getArchivePath(bundleId);
        if (Files.exists(localFile)) {
            Files.delete(localFile);
        }
    }

    /**
     * For bundleId b1 and nodeId n1 this builds workDir/b1/jfrt/<formatted service
     * name>/n1/jfconfig. A nodeId of ../../x normalizes to workDir/b1/x, which fails startsWith
     * and is reported as a bad nodeId.
     */
    private Path createSupportBundleWorkDirectory(String bundleId, String artifactoryServiceId, String nodeId) throws IOException, SupportBundleParametersException {
        Path basePath = getBundleRootDir(bundleId).resolve("jfrt").resolve(artifactoryServiceId);
        Path nodeIdPath = basePath.resolve(nodeId).normalize();
        if (!nodeIdPath.startsWith(basePath)) {
            throw new SupportBundleParametersException("nodeId", nodeId);
        }

        Path workDir = nodeIdPath.resolve("jfconfig");

        log.debug("Creating necessary directories for path: {}", workDir);
        Files.createDirectories(workDir);
        return workDir;
    }

    /**
     * startsWith compares whole path elements, so a bundleId such as ../other normalizes to a
     * sibling of workDir and is rejected.
     */
    private Path getBundleRootDir(String bundleId) throws SupportBundleParametersException {
        Path workDir = configurationProvider.getJfConfigFileSystemLayout().getWorkDir().normalize();
        Path bundleWorkDir = workDir.resolve(bundleId).normalize();
        if (!bundleWorkDir.startsWith(workDir)) {
            throw new SupportBundleParametersException("bundleId", bundleId);
        }
        return bundleWorkDir;
    }

    private void collect(SupportBundleConfig bundleConfig, File outputFolder) {
        log.info("Starting collecting support bundle {}", bundleConfig.getId());
        collectSystemInfo(bundleConfig, outputFolder);
        collectLogs(bundleConfig, outputFolder);
        collectThreadDumps(bundleConfig, outputFolder);
        log.info("Finished collecting support bundle");
    }

    private void collectSystemInfo(SupportBundleConfig bundleInfo, File outputFolder) {
        SystemInfoCollector systemInfoCollector = new SystemInfoCollector();
        systemInfoCollector.collect(new SystemInfoConfiguration(bundleInfo.getParameters().isSystem()), outputFolder);
    }

    private void collectLogs(SupportBundleConfig bundleInfo, File outputFolder) {
        File logsDir = configurationProvider.getJfConfigFileSystemLayout().getLogDir().toFile();
        JFConfigLogsCollector collector = new JFConfigLogsCollector(logsDir);
        SupportBundleParameters.Logs logs = bundleInfo.getParameters().getLogs();
        // Both dates become midnight at the start of their day in the JVM default time zone. The
        // end date is therefore the first instant of its day, not the last.
        SystemLogsConfiguration systemLogsConfiguration = new SystemLogsConfiguration(logs.isInclude(), Date.from(logs.getStartDate().atStartOfDay(ZoneId.systemDefault()).toInstant()), Date.from(logs.getEndDate().atStartOfDay(ZoneId.systemDefault()).toInstant()), logs.isScrubIPs(), logs.isScrubUserNames());
        collector.collect(systemLogsConfiguration, outputFolder);
    }

    private void collectThreadDumps(SupportBundleConfig bundleInfo, File outputFolder) {
        ThreadDumpCollector threadDumpCollector = new ThreadDumpCollector();
        SupportBundleParameters.ThreadDump threadDump = bundleInfo.getParameters().getThreadDump();
        // A count of 0 turns thread dumps off. Any other count enables them and is passed on with
        // the interval.
        ThreadDumpConfiguration threadDumpConfiguration = new ThreadDumpConfiguration(threadDump.getCount() != 0, threadDump.getCount(), threadDump.getInterval());
        threadDumpCollector.collect(threadDumpConfiguration, outputFolder);
    }

    private void writeManifest(SupportBundleConfig bundleConfig, String nodeId, Path outputDir) throws IOException {
        NodeManifest nodeManifest = createNodeManifest(bundleConfig, nodeId);
        String content = objectMapper.writeValueAsString(nodeManifest);
        // The manifest goes beside the collected data in the node's jfconfig directory, so it ends
        // up inside the zip.
        Path manifestPath = outputDir.resolve("node_manifest.json");
        Files.writeString(manifestPath, content);
        log.info("Successfully wrote node manifest");
        log.debug("Node manifest {}", nodeManifest);
    }

    /**
     * The version field joins version and revision with a slash, so V and R give V/R. Status is
     * always SUCCESS because this runs only after collection returned without an exception.
     */
    private NodeManifest createNodeManifest(SupportBundleConfig bundleInfo, String nodeId) {
        return NodeManifest.builder()
                .serviceType("jfcfg")
                .microserviceName("jfconfig")
                .microserviceVersion(configurationProvider.getConfigVersion().version() + "/" + configurationProvider.getConfigVersion().revision())
                .serviceId(serviceId.getInstanceId())
                .nodeId(nodeId)
                .bundleInfo(NodeManifestBundleInfo.builder()
                        .id(bundleInfo.getId())
                        .name(bundleInfo.getName())
                        .description(bundleInfo.getDescription())
                        .created(bundleInfo.getCreated())
                        .status(BundleCreationStatus.SUCCESS.toString())
                        .build())
                .build();
    }

    /**
     * The bundle directory is removed either way. An archive error is rethrown after that, so the
     * caller never gets a missing or stale zip.
     */
    private Path createSupportBundleArchive(String bundleId) throws IOException, SupportBundleParametersException {
        // The zip sits beside the bundle directory in workDir, not inside it. It is therefore
        // neither part of the archived source nor removed by the cleanup below.
        Path archivePath = getArchivePath(bundleId);
        File sourceDirectory = getBundleRootDir(bundleId).toFile();
        try {
            ArchiveUtils.archive(sourceDirectory, archivePath.toFile(), true, ArchiveType.ZIP);
        } catch (IOException e) {
            log.warn("Error while creating support bundle archive", e);
            throw e;
        } finally {
            try {
                // A cleanup failure is only logged, so it cannot replace an archive exception or
                // fail a bundle whose zip was made.
                deleteAll(Path.of(sourceDirectory.getAbsolutePath()));
            } catch (IOException e) {
                log.warn("Failed to delete directory: {}", sourceDirectory, e);
            }
        }
        return archivePath;
    }

    private Path getArchivePath(String bundleId) throws SupportBundleParametersException {
        Path workDir = configurationProvider.getJfConfigFileSystemLayout().getWorkDir().normalize();
        // For bundleId b1 this gives workDir/b1.<zip type value>. Ids that climb out of workDir
        // are rejected.
        Path zipPath = workDir.resolve(bundleId + "." + ArchiveType.ZIP.value()).normalize();
        if (!zipPath.startsWith(workDir)) {
            throw new SupportBundleParametersException("bundleId", bundleId);
        }
        return zipPath;
    }

    /**
     * A missing directory returns quietly. Reverse order puts each child before its parent, so
     * contents are removed before their directory. Failed deletes only make File.delete return
     * false and are ignored. Try-with-resources closes the walk stream.
     */
    public static void deleteAll(Path directory) throws IOException {
        if (!directory.toFile().exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            walk.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }
}
