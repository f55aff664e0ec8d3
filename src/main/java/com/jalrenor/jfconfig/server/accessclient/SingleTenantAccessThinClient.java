/*
 * Obtains this service's id from Access through the router, first waiting until Access answers a
 * ping. getServiceId runs the two steps in order. waitForPing repeats the ping under the injected
 * RetryTemplate, whose policy sets the attempt count and backoff. Then a single GET reads the id
 * as the response body, and a failure in that fetch is not retried.
 */
package com.jalrenor.jfconfig.server.accessclient;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.JFConfigApplicationException;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
@RequiredArgsConstructor
@Slf4j
public class SingleTenantAccessThinClient implements AccessThinClient {

    public static final String PING_URL_SUFFIX = "/access/api/v1/system/ping";
    public static final String SERVICE_INFO_URL_SUFFIX = "/access/api/v1/system/service_id";

    private final ConfigurationProvider configurationProvider;
    private final RetryTemplate retryTemplate;
    private final RestTemplate restTemplate;

    @Override
    public String getServiceId() {
        waitForPing();
        return getServiceIdFromAccess();
    }

    /**
     * Fetch the service ID from Access.
     */
    private String getServiceIdFromAccess() {
        // Accessing Access service to get ServiceID
        ResponseEntity<String> responseEntity = restTemplate.getForEntity(
                configurationProvider.getRouterUrl() + SERVICE_INFO_URL_SUFFIX, String.class);

        // With RestTemplate's default error handler, 4xx and 5xx responses already throw, so this
        // check mainly rejects other non-200 codes such as 204.
        if (responseEntity.getStatusCode().value() != HttpStatus.OK.value()) {
            throw new JFConfigApplicationException(String.format(
                    "Failed to fetch access service id, response status %d", responseEntity.getStatusCode().value()));
        }
        return responseEntity.getBody();
    }

    /**
     * Pings Access until ready for cluster join.
     */
    private void waitForPing() {
        // The attempt counter is shared across retry callbacks; the lambda cannot reassign a
        // local, so a mutable holder is used.
        AtomicInteger retryCount = new AtomicInteger(0);
        retryTemplate.execute(context -> {
            int retry = retryCount.incrementAndGet();
            try {
                // Only an exception counts as a failed ping; the response status and body are
                // ignored.
                restTemplate.getForEntity(configurationProvider.getRouterUrl() + PING_URL_SUFFIX, String.class);
            } catch (RestClientException e) {
                String msg = String.format(
                        "Cluster join: Retry %d:  Service registry ping failed, will retry. Error: %s", retry,
                        e.getMessage());
                // Log at INFO only on every fifth retry, otherwise at DEBUG.
                if (retry % 5 == 0) {
                    log.info(msg);
                } else {
                    log.debug(msg);
                }

                // Rethrowing tells the retry template this attempt failed; what it throws once
                // attempts run out depends on its configuration.
                throw new JFConfigApplicationException(e.getMessage(), e);
            }
            return true;
        });
    }
}
