/** Stand-in for the maker's Access client library (org.jalrenor.access.multitenant): the tenant an Access client acts for. */
package org.jalrenor.access.multitenant;

public interface TenantContextProvider {
    boolean isEnabled();

    String getTenantId();
}
