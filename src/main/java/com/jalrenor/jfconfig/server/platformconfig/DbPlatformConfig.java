/*
 * Immutable record of one stored platform configuration entry. validate checks only that key is
 * non-blank and revision is positive.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.mapper.Validatable;

@Value
@Builder
public class DbPlatformConfig implements Validatable {
    String key;
    byte[] configuration;
    long revision;
    /**
     * With Lombok, this boolean field's accessor is named isSecret().
     */
    boolean isSecret;
    long created;

    @Override
    public void validate() {
        validate(key, revision);
    }

    private void validate(String key, long revision) {
        ArgUtils.requireNonBlank(key, "Key is required");
        ArgUtils.requirePositive(revision, "Last updated must be positive");
    }
}
