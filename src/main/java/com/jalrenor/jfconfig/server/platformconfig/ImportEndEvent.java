/*
 * Mutable bean holding one event timestamp, with Lombok accessors and both constructors.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportEndEvent {
    private long eventTimestamp;
}
