/*
 * Unit-tests the rules beneath the config API, with no running node. A mocked stream manager
 * captures the observer that onConfigAffected wraps around the caller's observer, so the key
 * filter can be driven directly. A real stream manager, whose published events loop back into its
 * own listener, checks that postImport waits for a keepalive still being written. A
 * FeatureFlagService built from providers sorted by their order resolves flags from a tenant
 * property, an inline external provider and a temporary system.yaml, typed by the request's
 * default.
 */
package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.util.concurrent.Uninterruptibles;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.AsyncKeepAliveConfiguration;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.grpc.PlatformConfigGrpcServerStreamManager;
import com.jalrenor.jfconfig.server.grpc.RpcPlatformConfigResource;
import com.jalrenor.jfconfig.server.jobs.HeartbeatEvent;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMapperImpl;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigUpdate;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.DefaultFeatureFlagValueProvider;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.EtcdFeatureFlagProvider;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.ExternalFeatureFlagProvider;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.FeatureFlagEntity;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.FeatureFlagProvider;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.FeatureFlagRequest;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.FeatureFlagService;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.SystemConfigFeatureFlagProvider;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.sysconf.SysConfig;

import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.proto.generated.FeatureFlagResponse;
import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/** The rules under the config API: subscriber filter, stream completion, feature-flag order and typing. */
class PlatformConfigRulesTest {
    /**
     * A real tenant service whose context the tests set per thread and clear again afterwards.
     */
    private final TenantContextService tenants = new TenantContextService();
    /**
     * Mocked, so each subscribe call is only recorded and the observer can be captured.
     */
    private final PlatformConfigGrpcServerStreamManager streams = mock(PlatformConfigGrpcServerStreamManager.class);
    /**
     * What the filtering observer passed on to the caller's collector.
     */
    private final List<AffectedConfigsResponse> received = new ArrayList<>();

    @Test
    void subscriberGetsUpdatesContainingItsKeysAndEveryOtherType() {
        // Filter by substring: "a.b.c" contains "b." and "zz" matches, while "a.c" and a bare "b"
        // contain neither, so only two UPDATEs pass. The KEEP_ALIVE passes whatever its key.
        StreamObserver<AffectedConfigsResponse> filtered = subscribe("b.", "zz");
        for (String key : new String[]{"a.b.c", "a.c", "b", "zz"}) {
            filtered.onNext(update(key));
        }
        filtered.onNext(AffectedConfigsResponse.newBuilder().setType(ConfigUpdateType.KEEP_ALIVE).build());
        assertThat(received).extracting(r -> r.getType() + ":" + r.getConfiguration().getConfigKey())
                .containsExactly("UPDATE:a.b.c", "UPDATE:zz", "KEEP_ALIVE:");

        received.clear();
        // With no relevant keys, the filter lets every update through.
        subscribe().onNext(update("any"));
        assertThat(received).hasSize(1);
    }

    @Test
    void importEndCompletesAStreamOnlyAfterTheKeepaliveBeingWrittenToIt() throws Exception {
        ConfigurationProvider config = mock(ConfigurationProvider.class);
        // Turns on async keepalive for this manager, the mode the completion ordering is checked
        // under.
        when(config.getAsyncKeepAliveConfiguration()).thenReturn(new AsyncKeepAliveConfiguration(true));
        AtomicReference<PlatformConfigGrpcServerStreamManager> manager = new AtomicReference<>();
        // The manager's event publisher feeds straight back into its own eventListener. The
        // AtomicReference lets the lambda reach the manager before the constructor has returned.
        manager.set(new PlatformConfigGrpcServerStreamManager(event -> manager.get().eventListener((PlatformConfigUpdate) event),
                new PlatformConfigMapperImpl(), tenants, mock(AuthorizationService.class), config));
        // Five rounds, each with fresh latches and a new subscriber under tenant "t" and its own
        // heartbeat number.
        for (int i = 0; i < 5; i++) {
            CountDownLatch writing = new CountDownLatch(1);
            CountDownLatch written = new CountDownLatch(1);
            CountDownLatch completed = new CountDownLatch(1);
            tenants.setTenantContext(TenantContext.builder().id("t").build());
            manager.get().subscribe(new StreamObserver<>() {
                // The subscriber's write signals that it began, then blocks for up to five seconds
                // until the test releases it.
                public void onNext(AffectedConfigsResponse value) {
                    writing.countDown();
                    Uninterruptibles.awaitUninterruptibly(written, 5, TimeUnit.SECONDS);
                }

                public void onError(Throwable t) { }

                public void onCompleted() {
                    completed.countDown();
                }
            });
            manager.get().keepAlive(new HeartbeatEvent(i));
            // Waits until the keepalive write is underway before starting the import end.
            assertThat(writing.await(5, TimeUnit.SECONDS)).isTrue();
            // Runs postImport on its own virtual thread, with the same tenant set there, while the
            // write is still blocked.
            Thread importEnd = Thread.ofVirtual().start(() -> {
                tenants.setTenantContext(TenantContext.builder().id("t").build());
                manager.get().postImport();
            });
            // For 200 ms, while onNext is held, the stream must not be completed.
            assertThat(completed.await(200, TimeUnit.MILLISECONDS)).as("completed while a keepalive was being written").isFalse();
            // Releasing the write lets completion go through. The count is zero right after the
            // join, so it happened before postImport returned.
            written.countDown();
            importEnd.join();
            assertThat(completed.getCount()).isZero();
        }
        tenants.clearTenantContext();
    }

    @Test
    void featureFlagsComeFromTheFirstProviderThatKnowsThemTypedByTheDefault(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("var/etc"));
        // system.yaml flags, with "both" and "ext" also known to other providers; "half" and
        // "word" do not parse as int or bool.
        Files.writeString(home.resolve("var/etc/system.yaml"), "jfconfig.featureflag: {sys: '5', both: sys, ext: sys, half: '1.5', word: maybe}\n");
        ConfigurationProvider config = mock(ConfigurationProvider.class);
        when(config.getSysConfig()).thenReturn(new SysConfig(home));
        // Answers only "ext" and "both", each with the value "external".
        ExternalFeatureFlagProvider external = new ExternalFeatureFlagProvider() {
            @Override
            public Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest request) {
                return Optional.of(request.getRequest().getKey()).filter(Set.of("ext", "both")::contains)
                        .map(key -> FeatureFlagEntity.builder().featureFlagKey(key).featureFlagValue("external").build());
            }

            @Override
            public String getName() {
                return "external";
            }
        };
        // The list is built in one order and then sorted by the providers' order metadata, so the
        // lookup order comes from the providers, not from this list.
        List<FeatureFlagProvider> providers = new ArrayList<>(List.of(new DefaultFeatureFlagValueProvider(),
                new SystemConfigFeatureFlagProvider(config), external, new EtcdFeatureFlagProvider()));
        providers.sort(AnnotationAwareOrderComparator.INSTANCE);
        RpcPlatformConfigResource api = resource(new FeatureFlagService(tenants, providers));
        // The tenant also defines "both", through a jfconfig.featureflag.-prefixed property.
        tenants.setTenantContext(TenantContext.builder().id("t").additionalProperties(Map.of("jfconfig.featureflag.both", "tenant")).build());
        try {
            // The tenant value wins over both the external provider and system.yaml. For "ext",
            // the external value wins over system.yaml.
            assertThat(flag(api, "both", b -> b.setDefaultStringValue("d")).getStringValue()).isEqualTo("tenant");
            assertThat(flag(api, "ext", b -> b.setDefaultStringValue("d")).getStringValue()).isEqualTo("external");
            // The int default makes "5" come back as the int 5. An unknown key returns the default
            // 7. With no default set, the response still carries a bool value.
            assertThat(flag(api, "sys", b -> b.setDefaultIntValue(1)).getIntValue()).isEqualTo(5);
            assertThat(flag(api, "unset", b -> b.setDefaultIntValue(7)).getIntValue()).isEqualTo(7);
            assertThat(flag(api, "unset", b -> b).hasBoolValue()).isTrue();
            // With a bool default, "maybe" reads as false rather than the default true. "1.5" with
            // an int default yields an empty response.
            assertThat(flag(api, "word", b -> b.setDefaultBoolValue(true)).getBoolValue()).isFalse();
            assertThat(flag(api, "half", b -> b.setDefaultIntValue(1))).isEqualTo(FeatureFlagResponse.getDefaultInstance());
        } finally {
            tenants.clearTenantContext();
        }
    }

    @SuppressWarnings("unchecked")
    private StreamObserver<AffectedConfigsResponse> subscribe(String... keys) {
        // The resource is built without a feature flag service, which this path does not need. It
        // subscribes a filtering wrapper around the collector of received to the mocked manager.
        resource(null).onConfigAffected(OnConfigAffectedRequest.newBuilder().addAllRelevantKeys(List.of(keys)).build(), TestNode.collect(received));
        ArgumentCaptor<StreamObserver<AffectedConfigsResponse>> observer = ArgumentCaptor.forClass(StreamObserver.class);
        // The captor keeps every observer subscribed so far in this test instance; getValue
        // returns the latest, the one this call added.
        verify(streams, atLeastOnce()).subscribe(observer.capture());
        return observer.getValue();
    }

    private static AffectedConfigsResponse update(String key) {
        // An UPDATE that carries only a config key, the only field the filter reads.
        return AffectedConfigsResponse.newBuilder().setType(ConfigUpdateType.UPDATE)
                .setConfiguration(ConfigModel.newBuilder().setConfigKey(key)).build();
    }

    private RpcPlatformConfigResource resource(FeatureFlagService featureFlags) {
        // Only the stream manager, the authorization mock and the feature flag service are passed;
        // the first two arguments are null and unused by these tests.
        return new RpcPlatformConfigResource(null, null, streams, mock(AuthorizationService.class), featureFlags);
    }

    private static FeatureFlagResponse flag(RpcPlatformConfigResource api, String key,
                                            UnaryOperator<GetFeatureFlagRequest.Builder> defaults) {
        @SuppressWarnings("unchecked")
        StreamObserver<FeatureFlagResponse> observer = mock(StreamObserver.class);
        // Calls the handler with a mocked observer and captures its response. verify fails unless
        // onNext was called exactly once.
        api.getFeatureFlag(defaults.apply(GetFeatureFlagRequest.newBuilder().setKey(key)).build(), observer);
        ArgumentCaptor<FeatureFlagResponse> response = ArgumentCaptor.forClass(FeatureFlagResponse.class);
        verify(observer).onNext(response.capture());
        return response.getValue();
    }
}
