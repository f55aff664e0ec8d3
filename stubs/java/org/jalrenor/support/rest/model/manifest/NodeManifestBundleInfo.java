/* Stand-in for the maker's support-bundle library (org.jalrenor.support.rest.model.manifest): the bundle part of the node manifest. */
package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class NodeManifestBundleInfo {
    String id;
    String name;
    String description;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    ZonedDateTime created;
    String status;
}
