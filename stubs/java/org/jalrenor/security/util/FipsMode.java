/* Stand-in for the maker's security library (org.jalrenor.security): the FIPS mode from the JF_FIPS_MODE environment variable; any non-empty value other than "none" turns it on. */
package org.jalrenor.security.util;

public final class FipsMode {
    private static final String NONE = "none";

    private FipsMode() {
    }

    public static String getFipsMode() {
        String mode = System.getenv("JF_FIPS_MODE");
        return mode == null || mode.isEmpty() ? NONE : mode;
    }

    public static boolean isFipsModeEnabled() {
        return !NONE.equals(getFipsMode());
    }
}
