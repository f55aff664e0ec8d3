/*
 * Immutable holder of one status string; the forced no-args constructor leaves status null.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
public class MigrationEvent {
    String status;
}
