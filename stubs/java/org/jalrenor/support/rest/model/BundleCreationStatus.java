/* Stand-in for the maker's support-bundle library (org.jalrenor.support.rest.model): outcome of building a bundle. */
package org.jalrenor.support.rest.model;

public enum BundleCreationStatus {
    SUCCESS
}
