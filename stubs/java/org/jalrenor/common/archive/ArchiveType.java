/* Stand-in for the maker's common library (org.jalrenor.common.archive): archive formats and their file extensions. */
package org.jalrenor.common.archive;

public enum ArchiveType {
    ZIP("zip");

    private final String value;

    ArchiveType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
