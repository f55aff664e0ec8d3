/** Stand-in for the maker's Access client library (org.jalrenor.access.client): readies a client: waits for Access, joins with the join key, registers the node with the router. */
package org.jalrenor.access.client;

import java.util.function.Supplier;

import lombok.Getter;

import org.jalrenor.access.client.confstore.inmemory.InMemoryAccessClientConfigStore;
import org.jalrenor.access.router.registration.RouterRegistrationData;

@Getter
public class AccessClientBootstrap {
    private final AccessClient accessClient;

    public AccessClientBootstrap(AccessClient accessClient, Supplier<InMemoryAccessClientConfigStore> configStore) {
        this(accessClient, configStore, null, null);
    }

    public AccessClientBootstrap(AccessClient accessClient, Supplier<InMemoryAccessClientConfigStore> configStore,
                                 Supplier<String> joinKey) {
        this(accessClient, configStore, joinKey, null);
    }

    public AccessClientBootstrap(AccessClient accessClient, Supplier<InMemoryAccessClientConfigStore> configStore,
                                 Supplier<String> joinKey, Supplier<RouterRegistrationData> registration) {
        this.accessClient = accessClient;
        accessClient.bootstrap(configStore.get(), joinKey, registration);
    }
}
