/** Stand-in for the maker's Access client library (org.jalrenor.access.client.token): a token to issue; scopes and audience are space separated. */
package org.jalrenor.access.client.token;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TokenRequest {
    private final String subject;
    private final String scopes;
    private final String audience;
    /** Seconds. */
    private final Long expiresIn;
}
