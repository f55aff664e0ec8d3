/** Stand-in for the maker's Access client library (org.jalrenor.access.client.token): Access's verdict on a token, with its claims when it could be read. */
package org.jalrenor.access.client.token;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;

@Getter
@AllArgsConstructor
public class TokenVerifyResult {
    private final boolean successful;
    /** Short reason of a failure, e.g. "expired" or "audience mismatch". */
    private final String reason;
    private final String reasonFullMessage;
    private final JwtAccessToken accessToken;
}
