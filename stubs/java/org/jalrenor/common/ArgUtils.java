/* Stand-in for the maker's common library (org.jalrenor.common): argument checks that throw IllegalArgumentException. */
package org.jalrenor.common;

public final class ArgUtils {
    private ArgUtils() {
    }

    public static void requireNonBlank(String value, String message) {
        require(value != null && !value.isBlank(), message);
    }

    public static void requirePositive(long value, String message) {
        require(value > 0, message);
    }

    public static void requireNonNegative(long value, String message) {
        require(value >= 0, message);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
