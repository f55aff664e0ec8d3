/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.config): which log files go into the bundle (days startDate..endDate, both inclusive) and what is scrubbed from them. */
package org.jalrenor.support.common.config;

import java.util.Date;

public record SystemLogsConfiguration(boolean enabled, Date startDate, Date endDate, boolean scrubIps, boolean scrubUserNames) {
}
