/* Stand-in for the maker's storage library (org.jalrenor.storage): value conversions for DAO columns. */
package org.jalrenor.storage.util;

public final class DaoUtils {

    private DaoUtils() {
    }

    /** 1 for true, 0 for false (a SMALLINT column). */
    public static byte booleanAsByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}
