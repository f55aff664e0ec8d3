/*
 * Discovers peer servers by resolving a headless service host name through DNS. findAllServers
 * reads that name from the sync config and passes it to getNodesFromHeadlessSvc, which resolves it
 * to every address, keeps only the IPv4 ones and builds a Node whose IP and name are both the
 * address text. Each Node then becomes a Server, so a server's nodeId here is its IP address.
 * validateServer rejects a server by comparing IPs rather than node IDs.
 */
package com.jalrenor.jfconfig.server.topology;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;
import com.jalrenor.commons.multitenantinfra.k8s.Node;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.model.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Kubernetes specific implementation of the topology service that discovers nodes via
 * a Kubernetes headless service.
 */
@Slf4j
public class K8sServerTopologyServiceImpl implements ServerTopologyService {

    public final ConfigurationProvider configurationProvider;

    public K8sServerTopologyServiceImpl(ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    @Override
    public boolean validateServer(Server server) {
        // A server is valid only when its IP differs from this node's IP, compared
        // case-insensitively, so filtering with this method drops the local node.
        return !configurationProvider.getNodeIp().equalsIgnoreCase(server.getIp());
    }

    @Override
    public List<Server> findAllServers() throws K8sNodeDiscoveryException {
        // A blank headless service name makes the lookup throw instead of returning an empty list.
        Set<Node> nodes = getNodesFromHeadlessSvc(configurationProvider.getSyncConfig().getHeadlessSVCName());

        // List order follows the iteration order of the Set, not the order DNS returned the
        // addresses.
        List<Server> readyServers = nodes.stream()
                .map(node -> Server.builder().ip(node.getIp()).nodeId(node.getName()).build())
                .toList();
        log.debug("K8s topology ready servers : {}", readyServers);
        return readyServers;
    }

    private Set<Node> getNodesFromHeadlessSvc(String headlessSvc) throws K8sNodeDiscoveryException {
        if (StringUtils.isBlank(headlessSvc)) {
            throw new K8sNodeDiscoveryException("No headless svc host provided");
        } else {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(headlessSvc);
                // The guard skips the extra stream when debug is off; when it is on, IPv6
                // addresses are logged too, even though the filter below drops them.
                if (log.isDebugEnabled()) {
                    Arrays.stream(addresses).forEach(a -> log.debug("Headless SVC Address: {}", a.getHostAddress()));
                }
                return Arrays.stream(addresses)
                        .filter(Inet4Address.class::isInstance)
                        .map(address -> Node.builder()
                                .ip(address.getHostAddress())
                                .name(address.getHostAddress())
                                .build())
                        .collect(Collectors.toSet());
            } catch (UnknownHostException e) {
                // An unresolvable name surfaces as the service's discovery exception, with the
                // lookup failure as its cause.
                throw new K8sNodeDiscoveryException(e);
            }
        }
    }
}
