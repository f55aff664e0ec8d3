/*
 * Spring configuration for shared infrastructure: the configuration provider, the multi-tenant
 * settings derived from it, two outbound RestTemplates and a startup retry template. Both
 * RestTemplates are built by requestFactory, which takes their timeouts from the access client
 * settings, and are then wrapped by withRequestOutLog; they differ only in whether an SSLContext
 * is passed in.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
public class ApplicationConfig {
    @Bean
    public ConfigurationProvider configurationProvider() {
        return new ConfigurationProvider();
    }

    @Bean
    public MultiTenantConfiguration multiTenantConfiguration(ConfigurationProvider configurationProvider) {
        // The service name jfconfig must match the one MultiTenantCondition uses, or conditional
        // beans and this bean could disagree on whether multi-tenancy is on.
        return new MultiTenantConfigurationImpl(configurationProvider.getSysConfig(), "jfconfig");
    }

    /**
     * REST calls through the router (Access ping, service id, feature flags), with the access
     * client's connection and socket timeouts.
     */
    @Bean
    @Primary
    public RestTemplate restTemplate(ConfigurationProvider configurationProvider) {
        // A null SSLContext leaves HTTPS connections with the default socket factory and hostname
        // check.
        return withRequestOutLog(new RestTemplate(requestFactory(configurationProvider, null)));
    }

    /**
     * Readiness checks of peers by pod IP over TLS; like the HA sync channel, it trusts the peer's
     * certificate.
     */
    @Bean
    public RestTemplate sslRestTemplate(ConfigurationProvider configurationProvider) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; these trust managers accept any
        // server certificate chain.
        sslContext.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        return withRequestOutLog(new RestTemplate(requestFactory(configurationProvider, sslContext)));
    }

    /**
     * Waits for Access at start: 30 attempts, one second apart, then the last failure is thrown.
     */
    @Bean
    public RetryTemplate retryTemplate() {
        // 30 attempts leave 29 one-second pauses between them, so a caller waits about 29 seconds
        // plus the time of the calls themselves before the failure surfaces.
        return RetryTemplate.builder().maxAttempts(30).fixedBackoff(1000).build();
    }

    /**
     * Hands each call to RequestOutProcessor, which writes it to the request-out log; a call that
     * fails with an I/O error is logged with status -1.
     */
    private static RestTemplate withRequestOutLog(RestTemplate restTemplate) {
        RequestOutProcessor processor = new RequestOutProcessor();
        // One processor serves every call on this template, while each call gets its own
        // HttpContext so its request and its response or error are paired inside the processor.
        restTemplate.getInterceptors().add((request, body, execution) -> {
            HttpContext context = HttpCoreContext.create();
            processor.process(new BasicHttpRequest(request.getMethod().name(), request.getURI().toString()), context);
            try {
                ClientHttpResponse response = execution.execute(request, body);
                // Spring's request and response are copied into Apache HttpCore messages because
                // the processor takes those types; the version is fixed at HTTP/1.1 whatever was
                // used on the wire.
                processor.process(new BasicHttpResponse(HttpVersion.HTTP_1_1, response.getStatusCode().value(), response.getStatusText()), context);
                return response;
            } catch (IOException e) {
                processor.process(e, context);
                throw e;
            }
        });
        return restTemplate;
    }

    private static SimpleClientHttpRequestFactory requestFactory(ConfigurationProvider configurationProvider, @Nullable SSLContext sslContext) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                // The instanceof check leaves plain http URLs sent through the SSL template
                // untouched, and the socket factory is set before super.prepareConnection runs.
                if (sslContext != null && connection instanceof HttpsURLConnection https) {
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
                    https.setHostnameVerifier((host, session) -> true);
                }
                super.prepareConnection(connection, httpMethod);
            }
        };
        factory.setConnectTimeout(Duration.ofMillis(configurationProvider.getAccessClientConfiguration().getConnectionTimeoutInMillis()));
        factory.setReadTimeout(Duration.ofMillis(configurationProvider.getAccessClientConfiguration().getSocketTimeoutInMillis()));
        return factory;
    }
}
