/*
 * Evaluates flags against LaunchDarkly for the current tenant, as the external source tried after
 * etcd. init creates the client and loads two context maps from configuration. Each lookup then
 * builds an LD context keyed by tenant id, layers attributes from the request, the static map and
 * whitelisted tenant properties, and converts the result to a string. It returns empty when there
 * is no tenant or LaunchDarkly falls back to the default, letting the chain continue. shutdown
 * closes the client when the bean is destroyed.
 */
package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.config.ExternalFeatureFlagProviderEnabledCondition;
import com.launchdarkly.sdk.ContextBuilder;
import com.launchdarkly.sdk.ContextKind;
import com.launchdarkly.sdk.EvaluationDetail;
import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.LDValueType;
import com.launchdarkly.sdk.server.LDClient;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Conditional(ExternalFeatureFlagProviderEnabledCondition.class)
@RequiredArgsConstructor
public class LaunchDarklyFeatureFlagProvider implements ExternalFeatureFlagProvider {
    /**
     * Assigned in init, not the constructor, so it stays null until init succeeds.
     */
    private LDClient ldClient;
    private final ConfigurationProvider configurationProvider;
    /**
     * Every context built here uses this kind, with the tenant id as the context key.
     */
    private final ContextKind tenantContextKind = ContextKind.of("tenantContext");
    private static final String SOURCE = "LaunchDarkly";

    // Context keys to be added to all LD flag requests.
    private Map<String, String> launchdarklyContext;
    // Context keys to be fetched from Etcd and added to all LD flag requests under the specified LD context key.
    // Map of key:Etcd key -> value:LD context key to be sent in the request
    private Map<String, String> whitelistedEtcdContextKeys;
    /**
     * Converts LD results to strings; NUMBER goes through intValue, so 2.7 becomes "2".
     */
    private static final Map<LDValueType, Function<LDValue, String>> valueTypeToStringValueMap = Map.of(
            LDValueType.BOOLEAN, ldValue -> String.valueOf(ldValue.booleanValue()),
            LDValueType.NUMBER, ldValue -> String.valueOf(ldValue.intValue()),
            LDValueType.STRING, LDValue::stringValue
    );

    // Initializes the client for LaunchDarkly.
    @PostConstruct
    public void init() {
        String sdkKey = configurationProvider.getLaunchDarklySdkKey();
        // A missing or empty SDK key throws, and because this runs in @PostConstruct the bean and
        // the application context fail to start.
        if (Strings.isNullOrEmpty(sdkKey)) {
            log.error("External feature flag provider is enabled but LaunchDarkly SDK key is not configured");
            throw new IllegalStateException("External feature flag provider is enabled but LaunchDarkly SDK key is not configured");
        }
        this.ldClient = new LDClient(sdkKey);
        if (ldClient.isInitialized()) {
            log.info("LaunchDarkly SDK successfully initialized!");
            // The context maps are read only after the client reports it is initialized. Either
            // map may be null, which populateContext tolerates through MapUtils.isNotEmpty.
            launchdarklyContext = configurationProvider.getLaunchdarklyContext();
            whitelistedEtcdContextKeys = configurationProvider.getLaunchdarklyWhitelistedEtcdContextKeys();
        } else {
            log.error("There was an issue initializing LaunchDarkly - is the SDK key correct?");
            throw new IllegalStateException("LaunchDarkly SDK initialization failed");
        }
    }

    // Fetch feature flag value from LD.
    @Override
    public Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest featureFlagRequest) {
        // Tenant context is required to build the LaunchDarkly context.
        if (featureFlagRequest.getOptionalTenantContext().isEmpty()) {
            // Without a tenant there is no context key, so the flag is left to system config and
            // the default provider.
            log.warn("Tenant context is not provided for feature flag: {}", featureFlagRequest.getRequest().getKey());
            return Optional.empty();
        }

        String configKey = featureFlagRequest.getRequest().getKey();
        ContextBuilder builder = LDContext.builder(tenantContextKind, featureFlagRequest.getOptionalTenantContext().get().getId());

        populateContext(featureFlagRequest, builder);
        // Because the fallback is null, an unknown key or an evaluation error comes back with
        // isDefaultValue set, and the check below turns that into an empty result.
        EvaluationDetail<LDValue> evaluationDetail = ldClient.jsonValueVariationDetail(configKey, builder.build(), null);
        log.debug("Feature flag from LaunchDarkly key: {}, val: {}, isDefault: {}", configKey, evaluationDetail.getValue(), evaluationDetail.isDefaultValue());
        if (evaluationDetail.isDefaultValue()) {
            // Default value returned by LD, leave it to the next provider.
            return Optional.empty();
        }
        // Array, object or null results have no mapping, so get returns null and apply throws;
        // FeatureFlagService catches that and moves to the next provider.
        String value = valueTypeToStringValueMap.get(evaluationDetail.getValue().getType()).apply(evaluationDetail.getValue());
        return Optional.of(FeatureFlagEntity.builder()
                .featureFlagKey(configKey)
                .featureFlagValue(value)
                .source(SOURCE)
                .build());
    }

    // Adds the respective context options to the LD request.
    private void populateContext(FeatureFlagRequest featureFlagRequest, ContextBuilder builder) {
        // Attributes are set in three passes: the request map, the configured map, then
        // whitelisted tenant properties. A later set of the same name replaces the earlier one, so
        // if the request and the configuration both give "region", the configured value is sent.
        if (MapUtils.isNotEmpty(featureFlagRequest.getAdditionalContextMap())) {
            featureFlagRequest.getAdditionalContextMap()
                    .forEach((key, val) -> {
                        if (val != null) {
                            builder.set(key, val);
                        }
                    });
        }

        if (MapUtils.isNotEmpty(launchdarklyContext)) {
            launchdarklyContext.forEach((key, val) -> {
                if (val != null) {
                    builder.set(key, val);
                }
            });
        }

        if (MapUtils.isNotEmpty(whitelistedEtcdContextKeys)
                && featureFlagRequest.getOptionalTenantContext().isPresent()) {
            whitelistedEtcdContextKeys.forEach((etcdKey, ldContextKey) -> {
                // For a whitelist entry "jfconfig.region" -> "region", the tenant property
                // "jfconfig.region" is sent as LD attribute "region"; absent properties are
                // skipped.
                String etcdVal = featureFlagRequest.getOptionalTenantContext().get().getAdditionalProperties().get(etcdKey);
                if (etcdVal != null) {
                    builder.set(ldContextKey, etcdVal);
                }
            });
        }
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @PreDestroy
    public void shutdown() {
        // ldClient is null when init threw before creating it, so there is nothing to close.
        if (this.ldClient != null) {
            log.info("Shutting down LaunchDarkly client");
            try {
                this.ldClient.close();
            } catch (IOException e) {
                log.error("Error shutting down LaunchDarkly client", e);
            }
            log.info("LaunchDarkly client shut down successfully");
        }
    }
}
