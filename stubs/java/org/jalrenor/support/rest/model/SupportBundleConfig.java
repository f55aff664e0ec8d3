/* Stand-in for the maker's support-bundle library (org.jalrenor.support.rest.model): a bundle request as JSON (snake_case keys). */
package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.ZonedDateTime;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private ZonedDateTime created;
    private SupportBundleParameters parameters;
}
