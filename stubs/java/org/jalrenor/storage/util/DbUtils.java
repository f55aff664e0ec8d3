/* Stand-in for the maker's storage library (org.jalrenor.storage): names tied to a database type. */
package org.jalrenor.storage.util;

import java.util.Locale;

import org.jalrenor.storage.DbType;

public final class DbUtils {

    private DbUtils() {
    }

    /** The folder name of the type's SQL scripts, e.g. "postgresql". */
    public static String getDbTypeNameForSqlResources(DbType dbType) {
        return dbType.name().toLowerCase(Locale.ROOT);
    }
}
