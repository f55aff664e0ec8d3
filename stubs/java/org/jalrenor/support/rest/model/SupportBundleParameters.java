/* Stand-in for the maker's support-bundle library (org.jalrenor.support.rest.model): what a bundle holds. Defaults: system info, today's logs unscrubbed, one thread dump. */
package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.LocalDate;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleParameters {
    private boolean system = true;
    private Logs logs = new Logs();
    private ThreadDump threadDump = new ThreadDump();

    /** Days startDate..endDate, both inclusive. */
    @Data
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Logs {
        private boolean include = true;
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        private LocalDate startDate = LocalDate.now();
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        private LocalDate endDate = LocalDate.now();
        private boolean scrubIPs;
        private boolean scrubUserNames;
    }

    /** interval: milliseconds between dumps; a count of 0 takes none. */
    @Data
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ThreadDump {
        private int count = 1;
        private long interval = 1000;
    }
}
