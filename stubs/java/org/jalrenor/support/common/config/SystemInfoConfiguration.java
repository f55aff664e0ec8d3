/* Stand-in for the maker's support-bundle library (org.jalrenor.support.common.config): whether system info goes into the bundle. */
package org.jalrenor.support.common.config;

public record SystemInfoConfiguration(boolean enabled) {
}
