package com.jalrenor.jfconfig.server.logback;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * <p>
 * Resolves the remote address of HTTP requests, with a cache for local host detection.
 *
 */
@Slf4j
class HttpRequestRemoteAddressHelper {

    // Loopback addresses and names of the local host
    private static final Set<String> LOCALHOSTS = Set.of("127.0.0.1", "0:0:0:0:0:0:0:1", "::1", "localhost");
    /**
     * 600 seconds, or 600,000 ms. After a successful read, interface addresses are re-read at most
     * once every ten minutes.
     */
    private static final long CACHE_EXPIRY_MILLIS = TimeUnit.SECONDS.toMillis(600);

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private Set<String> cachedExternalIps;

    private volatile long cachedExternalIpsLastRefreshed = 0;

    /**
     * Extracts and returns the remote address of a request.
     * This method tries to return the right IP of the client, as opposed to returning an intermediate proxy instance.
     * It does so by looking in {@link #X_FORWARDED_FOR} for the first remote address that is not an internal node.
     *
     * @param request The request originated from the client.
     * @return The remote address of the client.
     */
    String getRemoteAddress(HttpServletRequest request) {
        // Check the X-Forwarded-For header first.
        List<String> headerValues = getForwardedForValues(request);
        if (!headerValues.isEmpty()) {
            // Parse the header values for a valid IPv4 or IPv6 address that's not part of the internal network
            Optional<String> firstValue = headerValues.stream().filter(value -> !Objects.isNull(value))
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::trim)
                    .filter(value -> InetAddressUtils.isIPv4Address(value) || InetAddressUtils.isIPv6Address(value))
                    .filter(value -> !StringUtils.isBlank(value) && !isLocalhost(value) && resolveLocalhostExternalIps().stream()
                            .noneMatch(ip -> matchIpAddress(value, ip)))
                    .findFirst();

            if (firstValue.isPresent()) {
                return firstValue.get();
            }
            log.debug("Cannot get remote address from header {} (value is {})", X_FORWARDED_FOR, headerValues);
        }

        // Used when the header is absent or no entry passes the filters.
        return request.getRemoteAddr();
    }

    private List<String> getForwardedForValues(HttpServletRequest request) {
        Enumeration<String> headerValues = request.getHeaders(X_FORWARDED_FOR);
        // The servlet API lets getHeaders return null when the container denies header access.
        // That case is treated as no header.
        if (headerValues == null) {
            return List.of();
        }
        return Collections.list(headerValues);
    }

    /**
     * Collect IP addresses of all local network interfaces
     */
    Set<String> resolveLocalhostExternalIps() {
        if (cachedExternalIps != null && isExternalIpsCacheValid()) {
            return cachedExternalIps;
        }
        // The set is reset before the read, so a failed read yields an empty set and no interface
        // address is excluded. The timestamp is left unchanged, so the next call retries.
        cachedExternalIps = new HashSet<>();
        try {
            ArrayList<NetworkInterface> interfacesList =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            cachedExternalIps =
                    interfacesList.stream().map(NetworkInterface::getInetAddresses)
                            .map(Collections::list).flatMap(Collection::stream)
                            .map(InetAddress::getHostAddress).collect(Collectors.toSet());
            cachedExternalIpsLastRefreshed = ClockUtils.epochMillis();
        } catch (Exception e) {
            log.warn("Failed to fetch dynamically local host ips: {}", e.getMessage(), e);
        }

        return cachedExternalIps;
    }

    private boolean isExternalIpsCacheValid() {
        // The cache is valid while now <= last refresh + 600,000 ms. The initial timestamp of 0 is
        // never valid at current clock values.
        return cachedExternalIpsLastRefreshed + CACHE_EXPIRY_MILLIS >= ClockUtils.epochMillis();
    }

    /**
     * allowedAddress may be a plain IP or a CIDR range. If the matcher rejects it, exact string
     * equality decides.
     */
    private boolean matchIpAddress(String remoteAddress, String allowedAddress) {
        try {
            return new IpAddressMatcher(allowedAddress).matches(remoteAddress);
        } catch (Exception e) {
            log.trace("could not match DNS as an ip '{}' in allowed ips '{}'. fallback to string comparison",
                    remoteAddress, allowedAddress, e);
        }
        return allowedAddress.equals(remoteAddress);
    }

    private boolean isLocalhost(String ip) {
        // Each loopback entry is passed as the address and ip as the pattern, so "::1" and
        // "0:0:0:0:0:0:0:1" compare as one address.
        return LOCALHOSTS.stream().anyMatch(localHostIp -> matchIpAddress(localHostIp, ip));
    }
}
