/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): a named kind of change; equal names are the same type. */
package org.jalrenor.app.server.service.communication.sync;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class SyncChangeType {
    private final String name;

    public SyncChangeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
