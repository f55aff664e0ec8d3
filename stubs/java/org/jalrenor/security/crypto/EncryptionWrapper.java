/* Stand-in for the maker's security library (org.jalrenor.security): AES-GCM encryption of strings. */
package org.jalrenor.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.Value;

/**
 * Encrypted text is {@value #PREFIX} followed by base64 of a 12-byte IV and the ciphertext with its
 * tag; text without the prefix counts as plain.
 */
public class EncryptionWrapper {
    public static final String PREFIX = "{aesgcm}";
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey key;

    EncryptionWrapper(SecretKey key) {
        this.key = key;
    }

    public boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    /** Null and already encrypted text come back unchanged. */
    public String encryptIfNeeded(String text) {
        if (text == null || isEncrypted(text)) {
            return text;
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
        return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
    }

    /** Plain text comes back unchanged; a wrong key or altered text throws IllegalStateException. */
    public DecryptionResult decryptIfNeeded(String text) {
        if (!isEncrypted(text)) {
            return new DecryptionResult(text, false);
        }
        byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
        byte[] plain = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(all, IV_BYTES), all, IV_BYTES, all.length - IV_BYTES);
        return new DecryptionResult(new String(plain, StandardCharsets.UTF_8), true);
    }

    private byte[] crypt(int mode, byte[] iv, byte[] input, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            return cipher.doFinal(input, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM failed (wrong key or altered data?)", e);
        }
    }

    /** The text after decryption, and whether it was encrypted. */
    @Value
    public static class DecryptionResult {
        String decryptedData;
        boolean decrypted;
    }
}
