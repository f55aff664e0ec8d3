package com.jalrenor.jfconfig.server.rest.resources;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the migration endpoints: the MigrationStatus name and a readable message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigrationResponse {
    private String status;
    private String message;
}
