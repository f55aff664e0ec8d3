package com.jalrenor.jfconfig.server.platformconfig;

/**
 * Represents a data export and import service.
 *
 * @param <T> type of export to import
 */
public interface Backupable<T> {

    /**
     * Takes data in the same form exportContent returns.
     */
    void importContent(T content);

    /**
     * @return exported data
     */
    T exportContent();
}
