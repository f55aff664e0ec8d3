/** Stand-in for the maker's Access client library (org.jalrenor.access.client.token): an issued token. */
package org.jalrenor.access.client.token;

import lombok.Data;

@Data
public class TokenResponse {
    private String tokenValue;
}
