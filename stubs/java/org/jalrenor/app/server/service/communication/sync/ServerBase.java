/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): a server that changes are sent to. */
package org.jalrenor.app.server.service.communication.sync;

public interface ServerBase {
}
