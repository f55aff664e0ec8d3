/*
 * Declares three named sync change types as constants built on SyncChangeType.
 */
package com.jalrenor.jfconfig.server.service.communication.sync;

import org.jalrenor.app.server.service.communication.sync.SyncChangeType;

public abstract class JFConfigSyncChangeType extends SyncChangeType {
    public static final SyncChangeType platformConfiguration = new SyncChangeType("platformConfiguration");
    public static final SyncChangeType importEndConfig = new SyncChangeType("importEndConfig");
    public static final SyncChangeType platformConfigurationMigration = new SyncChangeType("platformConfigurationMigration");

    /**
     * The class is abstract and its constructor is private, so it is never instantiated; its
     * constants are plain SyncChangeType objects.
     */
    private JFConfigSyncChangeType(String name){
        super(name);
    }
}
