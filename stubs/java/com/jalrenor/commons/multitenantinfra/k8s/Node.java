/* Stand-in for the maker's multi-tenant library: one pod found behind a headless service. */
package com.jalrenor.commons.multitenantinfra.k8s;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Node {
    String ip;
    String name;
}
