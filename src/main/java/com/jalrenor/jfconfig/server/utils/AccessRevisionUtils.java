package com.jalrenor.jfconfig.server.utils;

public final class AccessRevisionUtils {
    /**
     * Maximum number of characters kept from a revision.
     */
    private static final int MAX_REVISION_LENGTH = 30;

    private AccessRevisionUtils() {}

    /**
     * Truncates revision to the first {@value MAX_REVISION_LENGTH} characters.
     * Null and shorter revisions are returned unchanged.
     */
    public static String truncateRevision(String revision) {
        // A revision of exactly 30 characters is also returned as is.
        if (revision == null || revision.length() <= MAX_REVISION_LENGTH) {
            return revision;
        }
        // Counts UTF-16 chars, so a surrogate pair at positions 29 and 30 is split; a 45-char
        // revision keeps 30.
        return revision.substring(0, MAX_REVISION_LENGTH);
    }
}
