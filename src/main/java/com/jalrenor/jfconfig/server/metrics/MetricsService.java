/*
 * Sets up application metrics once, in the constructor, and only if metrics are enabled in
 * configuration. It builds a list of metric providers from the injected services and hands them,
 * with the configured exclusions, to a MetricsHelper. The MetricsCollector is then made in one of
 * two ways. In periodic mode it is started on a one-thread scheduler that logs at the configured
 * interval. Otherwise it is built directly on a scheduler whose size depends on the number of
 * providers. getOpenMetrics reads from that collector, and destroy stops it at shutdown.
 */
package com.jalrenor.jfconfig.server.metrics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.api.GrpcServer;
import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.jfconfig.server.grpc.PlatformConfigGrpcServerStreamManager;
import com.jalrenor.jfconfig.server.metrics.providers.CacheMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.ConnectedObserverMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.DataMigrationMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.DatabaseConnectionMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.DatabaseMigrationStatusMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.GrpcMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.HttpMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.RuntimeMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.SlowQueriesMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.SpringActuatorMetricProvider;
import com.jalrenor.jfconfig.server.metrics.providers.TenantListenerMetricsProvider;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMigrationChecker;
import com.jalrenor.jfconfig.server.service.db.util.JFConfigJdbcHelper;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.MetricsCollector;
import org.jalrenor.metrics.MetricsHelper;
import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MetricsService {
    /**
     * The two named loggers are handed to the collector in both modes, one for metric values and
     * one for metric events.
     */
    private static final Logger metricsLogger = LoggerFactory.getLogger("METRICS");
    private static final Logger metricEventsLogger = LoggerFactory.getLogger("METRICS_EVENTS");
    /**
     * Not final, because it is assigned only inside init; it stays null when metrics are disabled.
     */
    private MetricsCollector metricsCollector;
    private final JFConfigJdbcHelper jdbcHelper;
    private final CacheMetricsService cacheMetricsService;
    private final TenantRegistryService tenantRegistryService;
    private final ConfigurationProvider configurationProvider;
    private final PlatformConfigGrpcServerStreamManager configGrpcServerStreamManager;
    private final DatabaseMigrationExecutor databaseMigrationExecutor;
    private final PlatformConfigMigrationChecker migrationChecker;
    private final GrpcServer grpcServer;
    private final MeterRegistry meterRegistry;
    private final TenantLimitProvider httpTenantLimitProvider;

    public MetricsService(JFConfigJdbcHelper jdbcHelper,
                          ConfigurationProvider configurationProvider,
                          CacheMetricsService cacheMetricsService, TenantRegistryService tenantRegistryService, PlatformConfigGrpcServerStreamManager configGrpcServerStreamManager,
                          DatabaseMigrationExecutor databaseMigrationExecutor,
                          @Qualifier("migrationChecker") PlatformConfigMigrationChecker migrationChecker,
                          GrpcServer grpcServer,
                          MeterRegistry meterRegistry,
                          @Qualifier("httpTenantLimitProvider") TenantLimitProvider httpTenantLimitProvider) {
        this.jdbcHelper = jdbcHelper;
        this.configurationProvider = configurationProvider;
        this.cacheMetricsService = cacheMetricsService;
        this.tenantRegistryService = tenantRegistryService;
        this.configGrpcServerStreamManager = configGrpcServerStreamManager;
        this.databaseMigrationExecutor = databaseMigrationExecutor;
        this.migrationChecker = migrationChecker;
        this.grpcServer = grpcServer;
        this.meterRegistry = meterRegistry;
        this.httpTenantLimitProvider = httpTenantLimitProvider;
        // init runs last in the constructor because the providers it builds read the fields
        // assigned above.
        init();
    }

    private void init() {
        // When metrics are disabled, no providers, helper or collector are created.
        if (!configurationProvider.isMetricsEnabled()) {
            log.info(MarkerFactory.getMarker("AUDIT"), "Metrics Framework Service is disabled");
            return;
        }
        log.info("Metrics Framework Service is enabled");

        List<MetricProvider> metricProviders = new ArrayList<>();
        addMetrics(metricProviders);
        MetricsHelper metricsHelper = new MetricsHelper(metricProviders, configurationProvider.getMetricsExclude());
        // In periodic mode the helper starts the collector itself, on a single-thread scheduler,
        // using the configured interval in seconds.
        if (configurationProvider.isMetricsLogPeriodically()) {
            this.metricsCollector = metricsHelper.start(metricsLogger, metricEventsLogger,
                    configurationProvider.getMetricsIntervalSecs(), Executors.newScheduledThreadPool(1));
        } else {
            // The pool size is taken from the helper's provider list, not from the list built
            // above. Threads are named MetricsJob.
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(getThreadPoolSize(metricsHelper.getProviders().size()),
                    new ThreadFactoryBuilder().setNameFormat("MetricsJob").build());
            this.metricsCollector = new MetricsCollector(metricsHelper, metricsLogger, metricEventsLogger, scheduledExecutorService);
        }
        log.info(MarkerFactory.getMarker("AUDIT"), "Metric Framework service is started and is running in background...");
    }

    private int getThreadPoolSize(int numOfProviders) {
        // Roughly one thread per two providers, capped at five. With 11 providers, 11/2+1 = 6 is
        // cut to 5. With 8 providers the result is 5, with 3 it is 2, and with 0 it is 1.
        int threadPoolSize = Math.min((numOfProviders / 2) + 1, 5);
        log.debug("Num of providers: {}, Thread pool size: {}", numOfProviders, threadPoolSize);
        return threadPoolSize;
    }

    /**
     * Eight providers are always added. Cache, tenant-listener and database-migration-status
     * metrics are added only in multi-tenant mode, for eleven in total.
     */
    private void addMetrics(List<MetricProvider> metricProviders) {
        metricProviders.add(new DatabaseConnectionMetricsProvider(jdbcHelper.getJdbcHelper().getDataSource()));
        metricProviders.add(new SlowQueriesMetricsProvider(jdbcHelper.getDataSource()));
        metricProviders.add(new RuntimeMetricsProvider());
        metricProviders.add(new ConnectedObserverMetricsProvider(configGrpcServerStreamManager));
        metricProviders.add(new DataMigrationMetricsProvider(migrationChecker));
        metricProviders.add(new GrpcMetricsProvider(grpcServer));
        metricProviders.add(new HttpMetricsProvider(httpTenantLimitProvider));
        metricProviders.add(new SpringActuatorMetricProvider(meterRegistry));
        if (configurationProvider.isMultiTenant()) {
            metricProviders.add(new CacheMetricsProvider(cacheMetricsService));
            metricProviders.add(new TenantListenerMetricsProvider(tenantRegistryService));
            metricProviders.add(new DatabaseMigrationStatusMetricsProvider(databaseMigrationExecutor));
        }
    }

    @PreDestroy
    public void destroy() {
        // The null check covers the disabled case, where init never creates a collector.
        if (metricsCollector != null) {
            metricsCollector.stop();
            log.info("Stopped metric service.");
        }
    }

    /**
     * When metrics are disabled this returns an empty string, which also avoids calling the
     * collector that was never created.
     */
    public String getOpenMetrics(boolean applicationMetricsOnly) {
        return configurationProvider.isMetricsEnabled() ? metricsCollector.openMetricsCollect(applicationMetricsOnly) : "";
    }
}
