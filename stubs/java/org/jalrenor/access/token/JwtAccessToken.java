/** Stand-in for the maker's Access client library (org.jalrenor.access.token): the claims of an Access JWT. */
package org.jalrenor.access.token;

import java.util.List;

import lombok.Value;

@Value
public class JwtAccessToken {
    String tokenId;
    String subject;
    List<String> scope;
    /** Epoch milliseconds. */
    long expirationTime;
}
