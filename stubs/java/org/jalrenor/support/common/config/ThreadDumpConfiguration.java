/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.config): how many thread dumps to take and the milliseconds between them. */
package org.jalrenor.support.common.config;

public record ThreadDumpConfiguration(boolean enabled, int count, long interval) {
}
