/* Stand-in for the maker's security library (org.jalrenor.security): builds EncryptionWrappers. */
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.spec.SecretKeySpec;

public final class EncryptionWrapperFactory {

    private EncryptionWrapperFactory() {
    }

    /**
     * A hex master key of 32, 48 or 64 digits is the AES key itself; any other non-blank string is
     * turned into a 256-bit key by SHA-256.
     */
    public static EncryptionWrapper aesKeyWrapperFromString(String masterKey) {
        if (masterKey == null || masterKey.isBlank()) {
            throw new IllegalArgumentException("No master key");
        }
        String key = masterKey.strip();
        byte[] bytes;
        if (key.matches("[0-9a-fA-F]{32}|[0-9a-fA-F]{48}|[0-9a-fA-F]{64}")) {
            bytes = HexFormat.of().parseHex(key);
        } else {
            try {
                bytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return new EncryptionWrapper(new SecretKeySpec(bytes, "AES"));
    }
}
