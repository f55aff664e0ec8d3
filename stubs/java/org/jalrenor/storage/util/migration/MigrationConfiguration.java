/* Stand-in for the maker's storage library (org.jalrenor.storage): how MigrationUtil runs and reports. */
package org.jalrenor.storage.util.migration;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class MigrationConfiguration {
    @Builder.Default
    private final Consumer<MigrationFinishedEvent> onMigrationFinish = event -> { };
    /** How many tenants migrate at once in multi-tenant mode. */
    @Builder.Default
    private final int numberOfParallelMigrations = 1;
}
