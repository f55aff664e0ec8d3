/* Stand-in for the maker's support-bundle library (org.jalrenor.support.rest.model.manifest): the node_manifest.json of a bundle (snake_case keys). */
package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class NodeManifest {
    String serviceType;
    String microserviceName;
    String microserviceVersion;
    String serviceId;
    String nodeId;
    NodeManifestBundleInfo bundleInfo;
}
