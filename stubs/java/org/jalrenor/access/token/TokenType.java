/** Stand-in for the maker's Access client library (org.jalrenor.access.token): kinds of token subjects and the admin scope. */
package org.jalrenor.access.token;

import org.jalrenor.access.common.ServiceId;

public final class TokenType {
    public static final String ADMIN_SCOPE = "applied-permissions/admin";

    private TokenType() {
    }

    /** A service token's subject is a bare service id ("jfcfg@01abc"); a user's has a path after it. */
    public static boolean isServiceToken(String subject) {
        try {
            ServiceId.fromFormattedName(subject);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isAdminScope(String scope) {
        return ADMIN_SCOPE.equals(scope);
    }
}
