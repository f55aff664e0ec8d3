/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): a named remote function and the type its argument is read as. */
package org.jalrenor.app.server.service.communication.sync;

import java.util.function.Function;

public record RpcHandler<T>(Function<T, Boolean> function, String name, Class<T> type) {
}
